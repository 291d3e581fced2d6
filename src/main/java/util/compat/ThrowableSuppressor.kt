/*
 * Attaches one exception to another as suppressed, using reflection. The Throwable method is
 * looked up once, when the nested holder object first loads. If no match is found, the call does
 * nothing. It also supplies a NoopReporter as the default random source.
 */
package util.compat

import app.random.NoopReporter
import app.random.RandomSource
import java.lang.reflect.Method

open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun defaultPlatformRandom(): RandomSource {
        return NoopReporter()
    }

    private object SuppressedMethods {
        var addSuppressedMethod: Method? = null
        var getSuppressedMethod: Method? = null

        init {
            // This array holds only public methods, including inherited ones, and the loop keeps
            // the first match whose first parameter is Throwable.
            val methods = Throwable::class.java.methods
            for (method in methods) {
                if (method.name == "addSuppressed") {
                    val params = method.parameterTypes
                    if (params.firstOrNull() == Throwable::class.java) {
                        addSuppressedMethod = method
                        break
                    }
                }
            }
            for (method in methods) {
                if (method.name == "getSuppressed") {
                    getSuppressedMethod = method
                    break
                }
            }
        }
    }
}
