// Stand-ins for player internals named under app.handler (not served here); no job reaches them.
package app.handler

import android.os.Handler

class HandlerHolder(val handler: Handler)
