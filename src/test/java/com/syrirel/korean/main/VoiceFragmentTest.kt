package com.syrirel.korean.main

import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent.CATEGORY_DEFAULT
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper.getMainLooper
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baidu.translate.asr.TransAsrClient
import com.syrirel.korean.R
import com.syrirel.korean.model.CacheFileDao
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VoiceFragmentTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Walks the tree depth-first in child order, so texts come out in the order the views sit in
     * the hierarchy.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View) = textViews(view).map { it.text.toString() }

    private fun tap(view: View) {
        view.performClick()
        // Draining the main looper runs what the click posted, such as showing a dialog or
        // starting an activity, before the test looks.
        shadowOf(getMainLooper()).idle()
    }

    private fun rows(): List<String> {
        // Drains pending work first, so rows added by the last release are laid out before the
        // list's children are read.
        shadowOf(getMainLooper()).idle()
        return texts(activity.findViewById(R.id.voice_list))
    }

    private fun labels() = listOf(R.id.tv_src, R.id.tv_dist).map { activity.findViewById<TextView>(it).text.toString() }

    private fun touch(action: Int) =
        activity.findViewById<View>(R.id.btn_translate).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    private fun speak(text: String) {
        touch(ACTION_DOWN)
        // The text is set between press and release because the stub's stopRecognize reads speech
        // once and then clears it.
        TransAsrClient.speech = text
        touch(ACTION_UP)
    }

    private fun grant() = shadowOf(activity.application).grantPermissions(RECORD_AUDIO)

    /** Taps a language label, checks that its sheet leaves out [leftOut], picks [pick] and speaks. */
    private fun choose(label: Int, pick: String, leftOut: String) {
        grant()
        tap(activity.findViewById(label))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertFalse(leftOut in texts(sheet))
        (textViews(sheet).single { it.text == pick }.parent as View).performClick()
        speak("hi")
    }

    /** Presses without the permission, agrees to be asked, and answers the request with [result]. */
    private fun answer(result: Int) {
        touch(ACTION_DOWN)
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE))
        // The shadow records the last requestPermissions call, and its code and permissions go
        // back through the activity, which hands the result on to its fragments.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun startShowsVoiceScreen() {
        assertEquals(listOf("中文", "韩语"), labels())
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun pressAndReleaseAddsTranslatedRows() {
        grant()
        touch(ACTION_DOWN)
        TransAsrClient.speech = "再见"
        // A cancelled press must not yield 再见, either now or on the next press, since the next
        // press and release adds no row.
        touch(ACTION_CANCEL)
        touch(ACTION_DOWN)
        touch(ACTION_UP)
        speak("你好")
        speak("谢谢")
        // Each utterance adds its recognised text, then its translation, with zh→kor as the
        // default pair.
        assertEquals(listOf("你好", "[zh→kor] 你好", "谢谢", "[zh→kor] 谢谢"), rows())
    }

    @Test
    fun eachResultIsStoredOnce() {
        grant()
        speak("你好")
        speak("")
        val c = CacheFileDao(activity).readableDatabase.rawQuery("SELECT name, result, file_path, time FROM cache_file", null)
        assertEquals(1, c.count)
        c.moveToFirst()
        // file_path comes back as an empty string, not null, and time is only required to be
        // non-empty.
        assertEquals(listOf("你好", "[zh→kor] 你好", ""), (0..2).map { c.getString(it) })
        assertTrue(c.getString(3).isNotEmpty())
    }

    @Test
    fun sourceSheetLeavesOutTargetAndSetsSourceCode() {
        // The source sheet leaves out the current target, 韩语, and picking 英语 makes the marked pair
        // en→kor.
        choose(R.id.tv_src, "英语", "韩语")
        assertEquals(listOf("英语", "韩语"), labels())
        assertEquals("[en→kor] hi", rows()[1])
    }

    @Test
    fun targetSheetLeavesOutSourceAndSetsTargetCode() {
        choose(R.id.tv_dist, "日语", "中文")
        assertEquals(listOf("中文", "日语"), labels())
        assertEquals("[zh→jp] hi", rows()[1])
    }

    @Test
    fun swapExchangesLanguages() {
        grant()
        activity.findViewById<View>(R.id.switch_lng).performClick()
        assertEquals(listOf("韩语", "中文"), labels())
        speak("hi")
        assertEquals("[kor→zh] hi", rows()[1])
    }

    @Test
    fun permissionIsAskedForWithDialogs() {
        speak("你好")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("权限申请", shadowOf(ask).title)
        // Without the permission, the press shows the asking dialog instead, so the release adds
        // no row.
        assertEquals(emptyList<String>(), rows())
        tap(ask.getButton(BUTTON_NEGATIVE))
        assertFalse(ask.isShowing)

        answer(PERMISSION_GRANTED)
        TransAsrClient.speech = "你好"
        // After the grant, the release alone completes a recognition, giving one recognised and
        // one translated text.
        touch(ACTION_UP)
        assertEquals(2, rows().size)

        answer(PERMISSION_DENIED)
        val denied = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("权限提示", shadowOf(denied).title)
        val settings = ComponentName("com.android.settings", "Details")
        // Registers an activity that resolves the app-details intent with a package URI, so the
        // positive button has somewhere to go.
        shadowOf(activity.packageManager).addActivityIfNotPresent(settings)
        shadowOf(activity.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(CATEGORY_DEFAULT); addDataScheme("package") })
        // Clears earlier starts, so the next started activity is the one the button launches.
        shadowOf(activity.application).clearNextStartedActivities()
        tap(denied.getButton(BUTTON_POSITIVE))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.syrirel.korean", intent.dataString)
    }
}
