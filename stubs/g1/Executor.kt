// Stand-in for the window-layout library's direct executor (shortened g1 package).
package g1

import java.util.concurrent.Executor

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
