/*
 * Sets the global context, then starts logging, notification channels, connections, migration and
 * push, in that order, whenever the process starts.
 */
package nl.dalnemex.app

import android.app.Application
import android.content.Context
import nl.dalnemex.app.conn.ConnHub
import nl.dalnemex.app.push.Push

class MsnApp : Application() {
    /**
     * Reading ctx before onCreate has run throws, because it is lateinit.
     */
    companion object { lateinit var ctx: Context }
    override fun onCreate() {
        super.onCreate(); ctx = applicationContext
        Engine.app = this
        ULog.init(this)
        Notifier.ensureChannels(this)
        ConnHub.init(this)
        Migration.run(this)
        Push.init(this)
    }
}
