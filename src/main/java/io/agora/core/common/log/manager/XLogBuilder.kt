/*
 * Creates the XLog-backed manager; each build call returns a new instance holding the given
 * config.
 */
package io.agora.core.common.log.manager

import com.elvishew.xlog.Logger
import io.agora.core.common.log.impl.LogManagerConfig
import io.agora.core.common.log.impl.xlog.LogManagerImplXLog

internal class XLogBuilder {
    fun build(config: LogManagerConfig): ILogManager<Logger> {
        return LogManagerImplXLog(config)
    }

}
