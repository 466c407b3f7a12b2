/*
 * Lists the seven named screens that the client store can refer to.
 */
package win.taptap.musicmanager.client.store

enum class Screen { Moods, MoodDetail, MoodSettings, Search, Downloads, Settings, NowPlaying }
