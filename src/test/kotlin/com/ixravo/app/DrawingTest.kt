/*
 * Robolectric tests for the AI drawing form, the production screen that follows a submitted task,
 * the result screen and a how-to text. Each test starts from fresh() and ends with done(). Rec
 * records backend calls by name with their fields, so tests check exactly what a request sent.
 * Where a step starts another screen, the tests read it from Host.follow() or the next started
 * intent.
 */
package com.ixravo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.*
import androidx.lifecycle.lifecycleScope
import com.ixravo.app.host.Host
import com.ixravo.app.model.WorksViewModel
import com.ixravo.app.ui.activity.*
import com.ixravo.app.ui.fragment.MyWorksFragment
import com.norritra.sign.AccountManager
import kotlinx.coroutines.launch
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawingTest {
    @Before fun setUp() = fresh()
    @After fun tearDown() = done()

    /**
     * Calls the open(Class) overload for the drawing screen.
     */
    private fun open() = open(AiDrawActivity::class.java)
    private fun words(a: Activity, t: String) = a.findViewById<EditText>(R.id.aiDrawWords).setText(t)
    /**
     * Every call also taps start, so each call submits a drawing with the similarity just set.
     */
    private fun seek(a: Activity, p: Int) { a.findViewById<SeekBar>(R.id.seekBar).progress = p; a.click(R.id.startMake) }

    @Test fun promptFreeTryDrawsSizeAndArtistThenAsksForMembership() {
        val a = open()
        signIn(a)
        a.click(R.id.randomWords)
        // The counter reads "<length>/300", so this waits until the random words are filled in and
        // the counter matches them.
        until { a.text(R.id.aiDrawWords).isNotEmpty() && a.text(R.id.textCount) == "${a.text(R.id.aiDrawWords).length}/300" }
        a.click(R.id.cleanText)
        assertEquals("0/300", a.text(R.id.textCount))
        words(a, "a red fox")
        // Style, size, big image, artist and then start, in this order. Start opens a confirm
        // dialog that the next line accepts.
        listOf(R.id.style2, R.id.drawSize2, R.id.bigImg, R.id.artist1, R.id.startMake).forEach { a.click(it) }
        dialog().click(R.id.startMake)
        assertTrue(Host.follow() is InProductionActivity)
        // A longer limit of 15_000 covers the drawing time before the result screen opens.
        val r = Host.follow(15_000)
        // The chosen artist's name is added to the prompt after a comma.
        assertEquals("a red fox,梵高", r.text(R.id.worksDes))
        // The task data has to hold width "720" and hight "1280" for the chosen size with the big
        // image, plus the style name.
        assertTrue(r.intent.getStringExtra("data_key")!!.run { "\"width\":\"720\",\"hight\":\"1280\"" in this && "二次元" in this })
        // With the free try used up, a second start leads to membership.
        a.click(R.id.startMake)
        assertStarted<OpenVipActivity>()
    }

    @Test fun signInStyleAndSizeGuards() {
        val a = open()
        a.click(R.id.startMake)
        assertStarted<LoginActivity>()
        signIn(a)
        a.click(R.id.startMake)
        assertEquals("请选择风格", toast())
        a.click(R.id.style1); a.click(R.id.startMake)
        assertEquals("请选择大小", toast())
    }

    @Test fun referenceImageGoesOutOnlyWithSimilarity() {
        // Recording starts before the screen opens so that the drawing request gets captured.
        Rec.on()
        val a = open()
        signIn(a)
        AccountManager.tryTrial { _, _ -> }
        words(a, "a cat")
        a.click(R.id.style1); a.click(R.id.drawSize3); a.click(R.id.addReferenceImage)
        // The reference image button starts a picker for a result. receiveResult then hands the
        // registered content Uri back to it.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val uri = Uri.parse("content://media/external/images/1")
        // The bytes 1, 2 and 3 in Base64 are "AQID", the image value expected below.
        shadowOf(a.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(R.id.referenceImageView, a.findViewById<ViewSwitcher>(R.id.referenceImageSwitcher).currentView.id)
        seek(a, 7)
        assertEquals("7", a.text(R.id.seekValue))
        Rec.waitFor("VolcanoPainting")
        // Besides the image, change_degree carries the slider value 7, and the third size sends
        // width 640 and height 360.
        assertEquals(listOf("AQID", "7", "640", "360"), Rec.last("VolcanoPainting").run { listOf(get("image"), get("change_degree"), get("width"), get("height")) })
        seek(a, 0)
        // Waits for the second VolcanoPainting call, the one made with similarity 0.
        Rec.waitFor("VolcanoPainting", 2)
        // At similarity 0 the request holds exactly these six keys, so neither image nor
        // change_degree is sent.
        assertEquals(setOf("text", "style", "num", "user_id", "width", "height"), Rec.last("VolcanoPainting").keys)
    }

    @Test fun unknownTaskShowsCode444Message() {
        signIn(plain())
        InProductionActivity.start("task-unknown")
        // The message for an unknown task id is shown in drawState, and a dialog opens as well.
        Host.follow().let { until { it.text(R.id.drawState) == "Drawing task not found" } }
        assertTrue(dialog().isShowing)
    }

    @Test fun leavingEarlyKeepsPollingAndMyWorksShowsState() {
        val host = plain()
        signIn(host)
        val works = MyWorksFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, works).commitNow()
        InProductionActivity.start(submit(host, "a quiet lake"))
        // A second production screen is built from the started intent and taken through pause,
        // stop and destroy. The My works state switcher below must still reach the finished view.
        Robolectric.buildActivity(InProductionActivity::class.java, app().nextStartedActivity).setup().pause().stop().destroy()
        val switcher = works.requireView().findViewById<ViewSwitcher>(R.id.makeStateSwitcher)
        assertEquals(View.VISIBLE, switcher.visibility)
        until(15_000) { switcher.currentView.id == R.id.isComMake }
    }

    @Test fun resultSavesAndSharesForMembersDrawsSameAndDeletes() {
        val host = plain()
        signIn(host)
        DrawableResultActivity.start(draw(host, "a blue whale"))
        val r = Host.follow()
        assertEquals("a blue whale", r.text(R.id.worksDes))
        r.click(R.id.downloadImg)
        assertStarted<OpenVipActivity>()
        AccountManager.tryTrial { _, _ -> }
        r.click(R.id.shareImg)
        var share: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in share as soon as one
        // shows up.
        until { app().nextStartedActivity?.also { share = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, share!!.action)
        r.click(R.id.drawImg)
        // Drawing the same prompt again passes the prompt text under text_k.
        assertEquals("a blue whale", app().nextStartedActivity.getStringExtra("text_k"))
        r.click(R.id.deleteWorks)
        until { toast() == "删除成功" }
        var left = -1
        // left starts at -1 and turns into -2 if the reply has no data, so only an empty list, 0,
        // ends the wait.
        host.lifecycleScope.launch { left = WorksViewModel().myWorks(true).date?.size ?: -2 }
        until { left == 0 }
    }

    @Test fun backgroundDrawingInstructionsBoldTheKeyPhrases() {
        val s = Robolectric.setupActivity(HowTimeUseInstructionsActivity::class.java).findViewById<TextView>(R.id.howTimeText2).text as Spanned
        // A style of 1 is Typeface.BOLD, so only the bold spans are compared, in text order.
        assertEquals(listOf("后台制作功能", "制作完app会给你提示！"), s.getSpans(0, s.length, StyleSpan::class.java)
            .filter { it.style == 1 }.map { s.substring(s.getSpanStart(it), s.getSpanEnd(it)) })
    }
}
