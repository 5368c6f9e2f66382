/*
 * Tests AppDialog's four dialog kinds by finding their views by text in the latest showing dialog.
 * message has only a confirm button, and input returns the edited text. options runs the chosen
 * action and closes, and singleChoice marks the checked row and returns the tapped index.
 */
package com.zalralix.taiyuewc

import android.app.Activity
import com.melvalia.adlib.TestAds.clickInDialog
import com.melvalia.adlib.TestAds.findText
import com.melvalia.adlib.TestAds.latestDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDialogTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun dialogText(text: String) = latestDialog()!!.window!!.decorView.findText(text)

    @Test
    fun messageShowsItsTextAndOnlyAConfirmButton() {
        var confirmed = false
        AppDialog.message(activity, title = "提示", message = "已保存") { confirmed = true }
        assertNotNull(dialogText("提示"))
        assertNotNull(dialogText("已保存"))
        // No 取消 button is rendered, so confirming is the only way out.
        assertNull(dialogText("取消"))
        clickInDialog("确定")
        assertTrue(confirmed)
        assertNull(latestDialog())
    }

    @Test
    fun inputHandsBackTheTypedText() {
        var typed: String? = null
        AppDialog.input(activity, title = "昵称", initialText = "小") { typed = it }
        // The field is found by its initial text and edited in place before confirming.
        dialogText("小")!!.text = "小明"
        clickInDialog("确定")
        assertEquals("小明", typed)
    }

    @Test
    fun optionsRunTheChosenOption() {
        val chosen = mutableListOf<String>()
        AppDialog.options(
            activity,
            title = "更多",
            options = listOf(AppDialog.Option("分享") { chosen += "分享" }, AppDialog.Option("删除", destructive = true) { chosen += "删除" })
        )
        // A destructive option still runs its action, and the tap dismisses the dialog.
        clickInDialog("删除")
        assertEquals(listOf("删除"), chosen)
        assertNull(latestDialog())
    }

    @Test
    fun singleChoiceMarksTheCheckedRowAndHandsBackTheChoice() {
        var selected = -1
        AppDialog.singleChoice(activity, title = "难度", options = listOf("简单", "困难"), checkedIndex = 1) { selected = it }
        // The checked row's label carries a check mark and two spaces in front, so it is found by
        // that combined text.
        assertNotNull(dialogText("\u2713  困难"))
        clickInDialog("简单")
        assertEquals(0, selected)
    }
}
