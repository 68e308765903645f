/*
 * The start: Robolectric as the phone. Starts the cloud stand-in (stubs/hosts/cloud) on loopback
 * and points the app at it, loads the native stand-in, starts the activity that the manifest names
 * as launcher (the application class first, as a phone does), starts each activity that the app asks
 * for in turn, and draws the screen in front, with its dialogs, into start.png in the build's target
 * folder (the system property app.target, which the build sets).
 * Run: mvn -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import cloud.CloudServer
import com.telnevia.jni.privateinfo.PrivateInfoLibrary
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val target = File(System.getProperty("app.target")!!)

    @Test
    fun start() {
        val server = CloudServer(File(target, "cloud").apply { mkdirs() }).start()
        server.pointAppHere()
        PrivateInfoLibrary.load()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var front: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            front = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(front).nextStartedActivity
        }
        val screen = front!!.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val window = dialog.window!!
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((window.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val view: View = window.decorView
            canvas.save()
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val picture = File(target, "start.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen in front, ${front.javaClass.simpleName}: $picture")
        server.stop()
    }
}
