/*
 * Renders ReasonDialog under Robolectric for a skip prompt on checkpoint "cp-2". It checks that
 * the send button stays disabled while the reason is empty, and that the typed reason, with its
 * outer spaces removed, reaches the third callback of PatrolPointActions. The rule chain runs its
 * outer statement first, so ComponentActivity is registered with the shadow package manager before
 * the compose rule launches it.
 */
package com.ralbedor.guard.n1.ui.simple

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardTheme
import com.ralbedor.guard.n1.ui.PatrolPointActions
import com.ralbedor.guard.n1.ui.QueueCounts
import com.ralbedor.guard.n1.ui.QueueSource
import com.ralbedor.guard.n1.ui.ReasonPrompt
import com.ralbedor.guard.n1.ui.ReasonPromptKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoundDialogsTest {
    // createComposeRule starts a ComponentActivity, which the app's manifest does not declare.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val name = ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java)
                val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
                pm.addActivityIfNotPresent(name)
                pm.addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                // The compose rule and the test run only after the activity is registered. With
                // the order reversed, the compose rule's activity launch would come before that
                // registration.
                base.evaluate()
            }
        }
    }.around(createComposeRule().also { rule = it })
    /**
     * Set from the rule chain's initializer above. Being lateinit with no initializer of its own,
     * declaring it afterward does not reset that value.
     */
    private lateinit var rule: ComposeContentTestRule

    @Test
    fun skippingAPointNeedsAReason() {
        val sent = mutableListOf<String>()
        // Only the third callback records anything, so sent holds exactly what the dialog sends
        // through it. The other eight do nothing.
        val actions = PatrolPointActions({}, {}, { sent += it }, {}, {}, {}, {}, {}, {})
        val state = DutyUiState(
            queue = QueueCounts.Unread,
            queueUnread = QueueSource.entries.toSet(),
            reasonPrompt = ReasonPrompt("cp-2", "Bodega", ReasonPromptKind.Skip),
        )
        rule.setContent { GuardTheme { ReasonDialog(state, actions) } }
        // An empty reason is refused.
        rule.onNodeWithTag("reason-send").assertIsNotEnabled()
        rule.onNodeWithTag("reason-text").performTextInput(" Puerta con llave ")
        rule.onNodeWithTag("reason-send").assertIsEnabled().performClick()
        // The typed " Puerta con llave " arrives as "Puerta con llave", so the outer spaces are
        // dropped before the callback gets it.
        assertEquals(listOf("Puerta con llave"), sent)
    }
}
