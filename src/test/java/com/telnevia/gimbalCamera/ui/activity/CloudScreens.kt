package com.telnevia.gimbalCamera.ui.activity

import android.app.Activity
import android.content.Intent
import cloud.CloudServer
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * A test's cloud stand-in in a temporary folder, which the app is pointed at, and the screens the test
 * starts; after the test the screens are destroyed and the stand-in stopped.
 */
class CloudScreens : ExternalResource() {
    val folder = TemporaryFolder()
    lateinit var server: CloudServer
    val screens = mutableListOf<ActivityController<out Activity>>()

    override fun apply(base: Statement, description: Description): Statement = folder.apply(super.apply(base, description), description)

    override fun before() {
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
    }

    override fun after() {
        screens.forEach { it.destroy() }
        server.stop()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()
}
