/*
 * Runs one work item through the executor, passing the joined executive's tenant and account as
 * the expected owners and the resolved model's definition id as the profile.
 */
package app.host.conversation

import app.host.executive.WorkItemExecutorService
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.domain.Id

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class ExecutionRun(
    private val executor: WorkItemExecutorService,
    private val workId: Id,
    private val join: ExecutiveChatJoinDto,
    private val model: QuickChatResponseRuntime.ModelResolution.Available
) {
    suspend fun execute(): WorkItemExecutorService.ExecutionResult {
        // runInterruptible moves the blocking call onto the IO dispatcher and interrupts its
        // thread if the calling coroutine is cancelled.
        return runInterruptible(Dispatchers.IO) {
            executor.execute(
                workId = workId,
                expectedBusinessTenantId = join.businessTenantId,
                expectedAccountId = join.accountId,
                modelProfileId = model.definitionId
            )
        }
    }
}
