/*
 * Pairs a Java class with the function that creates its instance from extras.
 */
package viewmodel.factory

import androidx.lifecycle.f0_2
import viewmodel.factory.a_2

class ViewModelInitializer<T : f0_2>(
    val viewModelClass: Class<T>,
    val initializer: (a_2) -> T,
)
