/* Stand-in for React Native's release level (see stubs/react-native/README.md). */
package release

enum class ReleaseStage { EXPERIMENTAL, CANARY, STABLE }
