package com.ralnovan.peace_live

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(RunningApp.launch().call("noSuchMethod").notImplemented)
    }
}
