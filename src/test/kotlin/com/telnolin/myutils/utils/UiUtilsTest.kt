package com.telnolin.myutils.utils

import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UiUtilsTest {
    @get:Rule val dir = TemporaryFolder()

    // Both "a.jpg" and "a(1).jpg" taken: the name given is still free.
    @Test
    fun notExistFileSkipsEveryTakenName() {
        val taken = dir.newFile("a.jpg")
        dir.newFile("a(1).jpg")
        // Only the returned file's absence is checked, not its name.
        assertFalse(taken.getNotExistFile().exists())
    }
}
