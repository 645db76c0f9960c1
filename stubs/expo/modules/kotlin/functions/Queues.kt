// Stand-in for Expo's Queues: the queue that an async function runs on.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
