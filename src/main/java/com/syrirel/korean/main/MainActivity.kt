/*
 * Starts the app by putting VoiceFragment in the activity's content, but only on a fresh start,
 * since recreation restores the fragment.
 */
package com.syrirel.korean.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The start: shows the voice translation screen. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, VoiceFragment()).commit()
        }
    }
}
