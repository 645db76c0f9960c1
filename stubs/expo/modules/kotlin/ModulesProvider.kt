// Stand-in for Expo's ModulesProvider: the list of module classes that the Expo runtime creates.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
