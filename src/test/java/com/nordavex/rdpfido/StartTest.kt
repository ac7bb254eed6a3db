package com.nordavex.rdpfido

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.nordavex.rdpfido.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherShowsTheEmptySessionList() {
        compose.onNodeWithText(compose.activity.getString(R.string.sessions_title)).assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.sessions_empty)).assertExists()
    }
}
