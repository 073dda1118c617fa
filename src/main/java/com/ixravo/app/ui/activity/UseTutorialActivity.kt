package com.ixravo.app.ui.activity

import androidx.appcompat.app.AppCompatActivity
import com.ixravo.app.R

/**
 * 使用教程
 */
class UseTutorialActivity : AppCompatActivity(R.layout.activity_use_tutorial)
