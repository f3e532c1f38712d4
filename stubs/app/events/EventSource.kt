// Stand-in for a player internal named under app.events (not served here); no job reaches it.
package app.events

interface EventSource
