// Stand-in for Android's print service, which Robolectric lacks (its PrintManager.print returns
// null): a Robolectric shadow that records each print call's job name and attributes and hands
// back a PrintJob. Registered for the tests in src/test/resources/robolectric.properties.
package stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class ShadowPrintManager {

    @RealObject
    private lateinit var realManager: PrintManager

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob {
        jobs += printJobName to attributes
        val info = ReflectionHelpers.callConstructor(PrintJobInfo::class.java)
        info.label = printJobName
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info),
            ClassParameter.from(PrintManager::class.java, realManager)
        )
    }

    companion object {
        /** Job name and attributes of every print call, oldest first. */
        val jobs = mutableListOf<Pair<String, PrintAttributes?>>()
    }
}
