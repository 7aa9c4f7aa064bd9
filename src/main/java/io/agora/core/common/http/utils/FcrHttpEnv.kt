/*
 * Lists the server environments, each with a name plus an app host and a core host base URL. The
 * PRE and PROD app hosts contain a %s placeholder for a format argument.
 */
package io.agora.core.common.http.utils

enum class FcrHttpEnv(var env: String, var appHost: String, var coreHost: String) {
    TEST("test", "https://api-solutions-test.example/", "https://api-solutions-test.example/"),
    DEV("dev", "https://api-solutions-dev-bj.example/", "https://api-solutions-dev-bj.example/"),
    PRE("pre", "https://api-solutions-pre.%s.example/", "https://api-preview.example/preview/"),
    PROD("prod", "https://api-solutions-%s.example", "https://api.example/"),
    PRIVATE("private", "https://api-solutions-private.example/", "https://api-solutions-private.example/"),
}
