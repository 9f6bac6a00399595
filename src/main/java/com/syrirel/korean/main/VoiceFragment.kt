/*
 * Provides a push-to-talk speech translation screen. Pressing the button starts recognition on a
 * Baidu TransAsrClient and releasing it stops recognition. Each result that has both recognized
 * and translated text is saved through CacheFileDao and appended to the list adapter. Source and
 * target languages are held as display names in src and dist, which are picked from bottom sheets
 * or swapped. They are turned into language codes through lngDataMap only when recognition starts.
 * The recording permission is checked on every press, and the permission callback either starts
 * recognition or offers the app settings.
 */
package com.syrirel.korean.main

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.translate.asr.TransAsrClient
import com.baidu.translate.asr.TransAsrConfig
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.TimeUtils
import com.syrirel.korean.R
import com.syrirel.korean.adapter.VoiceAdapter
import com.syrirel.korean.model.CacheFile
import com.syrirel.korean.model.CacheFileDao
import com.syrirel.korean.model.LnInfo
import com.syrirel.korean.model.VoiceItem
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class VoiceFragment : Fragment() {

    /**
     * Created in onCreate and closed in onDestroy; the recognition listener writes every non-empty
     * result through it.
     */
    private var cacheFileDao: CacheFileDao? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client is built before any view exists, so a result that arrives while adapter is
        // still null is stored but not shown, because of the safe call on adapter.
        cacheFileDao = CacheFileDao(context)
        initClient()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the recognizer before closing the DAO that its listener writes to.
        client?.destroy()
        cacheFileDao?.close()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fm_translate_voice_layout, container, false)
    }

    /**
     * Replaced by a fresh empty VoiceAdapter each time the view is created, so listed results last
     * only as long as that view.
     */
    var adapter:VoiceAdapter?=null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.voice_list).layoutManager = LinearLayoutManager(context)
        adapter = VoiceAdapter(ArrayList())
        requireView().findViewById<RecyclerView>(R.id.voice_list).adapter = adapter
        requireView().findViewById<TextView>(R.id.tv_src).text = src
        requireView().findViewById<TextView>(R.id.tv_dist).text = dist
        // Returning false leaves the touch unconsumed, so the button's own press feedback still
        // runs. DOWN starts a session, UP stops it and lets the final result arrive, and CANCEL
        // drops the session without a result.
        requireView().findViewById<QMUIAlphaImageButton>(R.id.btn_translate).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    stopRecognize()
                }
                MotionEvent.ACTION_DOWN-> {
                    startRecognize()
                }

                MotionEvent.ACTION_CANCEL -> {
                    client?.cancelRecognize()
                }
            }
            false
        }

        requireView().findViewById<TextView>(R.id.tv_src).setOnClickListener{
            val build = QMUIBottomSheet.BottomListSheetBuilder(activity)
            // Leaves out the current target language, so this sheet cannot make source and target
            // equal; the item tag is the language name, which becomes src.
            lngData.forEach {
                if(!TextUtils.equals(it.name,dist)){
                    build.addItem(it.name)
                }
            }
            build.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss()
                requireView().findViewById<TextView>(R.id.tv_src).text = tag
                src = tag
            }
            build.build().show()
        }

        requireView().findViewById<TextView>(R.id.tv_dist).setOnClickListener{
            val build = QMUIBottomSheet.BottomListSheetBuilder(activity)
            // Mirrors the source picker: the current source is left out and the chosen name
            // becomes dist.
            lngData.forEach {
                if(!TextUtils.equals(it.name,src)){
                    build.addItem(it.name)
                }
            }
            build.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss()
                requireView().findViewById<TextView>(R.id.tv_dist).text = tag
                dist = tag
            }
            build.build().show()
        }

        requireView().findViewById<ImageView>(R.id.switch_lng).setOnClickListener{
            // Swaps through a temporary copy, so the defaults "中文"/"韩语" become "韩语"/"中文".
            val s = src
            src = dist
            dist = s

            requireView().findViewById<TextView>(R.id.tv_src).text = src
            requireView().findViewById<TextView>(R.id.tv_dist).text = dist
        }
    }

    private var client: TransAsrClient? = null

    private var config: TransAsrConfig? = null

    private val BD_APP_ID: String = "YOUR_BD_APP_ID"

    private val BD_SECRET_KEY: String = "YOUR_BD_SECRET_KEY"

    private fun initClient() {
        //参数配置
        config = TransAsrConfig(BD_APP_ID, BD_SECRET_KEY)
        //初始化客户端
        client = TransAsrClient(activity, config)
        // An error code of 0 marks a finished recognition. Partial callbacks are turned off in
        // performRecognition, so only final results reach this listener. A result is stored and
        // listed only when both the recognized text and the translation are non-empty.
        client!!.setRecognizeListener { error, result ->
            // 0 means the recognition finished without error
            if(error == 0){
                if(!TextUtils.isEmpty(result?.asrResult)&&!TextUtils.isEmpty(result?.transResult)){
                    cacheFileDao?.run {
                        var temp = CacheFile()
                        temp.name = result?.asrResult
                        temp.result = result?.transResult
                        // No audio is kept for voice entries, so the path is left empty and only
                        // the texts and a formatted timestamp are stored.
                        temp.filePath = ""
                        temp.time = TimeUtils.millis2String(System.currentTimeMillis())
                        add(temp)
                    }
                    adapter?.addData(VoiceItem(result?.asrResult,result?.transResult))
                }
            }

        }
        isInitClient = true
    }

    /**
     * Names offered in both pickers; each name must also be a key in lngDataMap, because
     * recognition looks up codes by name.
     */
    val lngData = mutableListOf(
        LnInfo("中文", "zh"),
        LnInfo("英语",  "en"),
        LnInfo("日语",  "jp"),
        LnInfo("韩语",  "kor"),
        LnInfo("俄语", "ru"),
        LnInfo("法语", "fra"),
        LnInfo("德语", "de"),
        LnInfo("西班牙语", "spa"),
        LnInfo("葡萄牙语", "pt"),
        LnInfo("阿拉伯语",  "ara"),
        LnInfo("泰语", "th"),
    )


    /**
     * Maps display names to the codes passed to startRecognize; the defaults give "zh" as the
     * source code and "kor" as the target code.
     */
    private val lngDataMap = mutableMapOf(
        "中文" to "zh",
        "俄语" to "ru",
        "英语" to "en",
        "日语" to "jp",
        "韩语" to "kor",
        "法语" to "fra",
        "德语" to "de",
        "西班牙语" to "spa",
        "葡萄牙语" to "pt",
        "阿拉伯语" to "ara",
        "泰语" to "th",
    )

    /**
     * Held as display names, not codes; they are converted only in performRecognition.
     */
    var src = "中文"
    var dist = "韩语"

    private fun startRecognize() {
        // Checked on every press because the permission can be revoked while the fragment is
        // alive.
        if(areAllPermissionsGranted()){
            if (!isInitClient){
                initClient()
            }
            performRecognition()
        }else{
            // 没有权限，显示说明对话框
            showPermissionExplanationDialog()
        }
    }

    /**
     * Requires initClient to have run, since config and client are dereferenced with !!. The
     * config is reapplied to the client before every session.
     */
    private fun performRecognition(){
        //参数配置
        config!!.setPartialCallbackEnabled(false)
        config!!.setAutoPlayTts(true)
        config!!.setTtsEnglishType(0)
        config!!.setRecognizeStartAudioRes(R.raw.bdspeech_recognition_start)
        client!!.setConfig(config)
        client!!.startRecognize(lngDataMap[src], lngDataMap[dist])
    }

    var isInitClient = false

    private fun stopRecognize() {
        client?.stopRecognize()
    }

    var cnt = 0

    // 定义所需权限
    private val requiredPermissions: Array<String> = arrayOf(
        android.Manifest.permission.RECORD_AUDIO,
    )


    // 注册权限请求回调
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.entries.all{it.value}) {
            // Runs after the system permission prompt, and continues the press only when every
            // requested permission was granted.
            if (!isInitClient){
                initClient()
            }
            performRecognition()
        } else {
            // 权限被拒绝，显示说明对话框
            showPermissionDeniedDialog()
        }
    }



    // 检查所有所需权限是否已授予
    private fun areAllPermissionsGranted(): Boolean {
        // Requires every entry in requiredPermissions to be granted; with only RECORD_AUDIO
        // listed, this is a single check.
        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(requireContext(),it) == PackageManager.PERMISSION_GRANTED
        }
    }

    //权限说明对话框
    private fun showPermissionExplanationDialog() {
        // Accepting launches the runtime permission request, whose result arrives in
        // requestPermissionLauncher's callback; cancelling just closes the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle("权限申请")
            .setMessage("此功能需要录音权限进行语音识别。请允许这些权限以便正常使用语音翻译功能。")
            .setPositiveButton("确定") { _, _ ->
                requestPermissionLauncher.launch(requiredPermissions)
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .create().show()
    }


    //权限被拒绝后显示包含设置按钮的对话框
    private fun showPermissionDeniedDialog() {
        // Shown after a denial; "去设置" opens this app's system details page so the permission can
        // be granted by hand.
        AlertDialog.Builder(requireContext())
            .setTitle("权限提示")
            .setMessage("请允许获取录音权限，否则该功能无法正常使用")
            .setPositiveButton("去设置") { _, _ ->
                AppUtils.launchAppDetailsSettings()
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .create().show()
    }

    /**
     * On Android 6.0 (API 23) and above, recording needs a runtime grant, so it shows the
     * explanation dialog that leads to the request. Below that version, the client is initialized
     * directly.
     */
    private fun initSdk() {
        // 检查Android版本
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // 显示说明对话框
                showPermissionExplanationDialog()
            }
            else -> {
                // Android 版本低于 6.0，直接初始化
                initClient()
            }
        }
    }

}
