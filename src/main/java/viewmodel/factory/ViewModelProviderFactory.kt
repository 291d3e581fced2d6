/*
 * Creates an instance of a requested class from the registered initializers, matching by exact
 * class equality, so an initializer registered for a subclass doesn't serve a request for its
 * superclass.
 */
package viewmodel.factory

import androidx.lifecycle.f0_2
import androidx.lifecycle.g0_2
import androidx.lifecycle.h0_2
import viewmodel.factory.a_2

class ViewModelProviderFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : g0_2.b_2 {

    override fun <T : f0_2> a(modelClass: Class<T>): T {
        return h0_2.a(this, modelClass)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : f0_2> b(modelClass: Class<T>, creationExtras: a_2): T {
        // The last initializer registered for the class wins
        val viewModel = initializers
            .fold(null as f0_2?) { accumulator, initializer ->
                if (initializer.viewModelClass == modelClass) {
                    // Every matching initializer runs, so with two registrations for one class
                    // both execute and the earlier result is dropped.
                    initializer.initializer(creationExtras) as? f0_2
                } else {
                    accumulator
                }
            }
        // Null means no registered class matched, for example when there are no initializers at
        // all.
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        } else {
            return viewModel as T
        }
    }
}
