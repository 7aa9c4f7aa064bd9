/*
 * The companion extends AbstractLogX, giving one shared logger called as LogX.e(...).
 */
package io.agora.core.common.log

class LogX {
    companion object : AbstractLogX()
}
