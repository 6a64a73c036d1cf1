package stubs

/**
 * JUnit category of the tests that start the real application (@Config(application =
 * YoWindowApplication::class)): surefire runs each such class in a JVM of its own (pom.xml), as
 * the app's statics live once per process.
 */
interface StartsApp
