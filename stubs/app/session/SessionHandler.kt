// Stand-in for a player internal named under app.session (not served here); no job reaches it.
package app.session

import app.dispatch.AudioDispatcher

class SessionHandler(val owner: Owner) {
    class Owner(val player: Player)
    class Player(val dispatcher: AudioDispatcher)
}
