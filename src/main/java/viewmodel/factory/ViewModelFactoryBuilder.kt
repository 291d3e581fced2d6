/*
 * Collects class and creation-function pairs in registration order; build copies the list into an
 * array for a new ViewModelProviderFactory, so later additions don't affect factories already
 * built.
 */
package viewmodel.factory

import androidx.lifecycle.f0_2
import androidx.lifecycle.g0_2
import viewmodel.factory.a_2
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializerList: MutableList<ViewModelInitializer<*>> = mutableListOf()

    fun <T : f0_2> addInitializer(clazz: KClass<T>, kotlinInitializer: (a_2) -> T) {
        val javaInitializer = ViewModelInitializer(clazz.java, kotlinInitializer)
        initializerList += javaInitializer
    }

    fun build(): g0_2.b_2 {
        return ViewModelProviderFactory(*initializerList.toTypedArray())
    }
}
