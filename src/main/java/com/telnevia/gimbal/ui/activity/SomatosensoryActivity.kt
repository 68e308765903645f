/*
 * Turns phone orientation into gimbal joystick commands for the most recently connected BLE
 * device. Once the start button is pressed, orientation sensor events keep overwriting heading,
 * pitch and roll. A main-thread task then runs about every 50 ms. It compares those values with
 * the ones from its previous run, sends one move command to JoystickControlModel, and saves the
 * current angles for the next comparison. The end button and onDestroy unregister the sensors and
 * cancel the task. If no device is available, the activity finishes at once.
 */
package com.telnevia.gimbal.ui.activity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.model.JoystickControlModel
import com.telnevia.gimbal.model.JoystickControlModelImpl
import com.telnevia.lib.gimbal.ble.BleManager

class SomatosensoryActivity : BaseActivity(), SensorEventListener {

    private var joystickModel: JoystickControlModel? = null
    private var sensorManager: SensorManager? = null
    private var pitch: Int = 0
    private var roll: Int = 0
    private var heading: Int = 0
    /**
     * Together with the other unused fields below, this is never read or written after
     * initialisation.
     */
    private val orientationValues = FloatArray(3)

    private var isEnabled: Boolean = true
    private val epsilon = 1E-09.toFloat()
    private var lastHeading: Int = 0
    private var headingSnapshot: Int = 0
    private var lastPitch: Int = 0

    private var lastRoll: Int = 0

    private var lastAccelValues: FloatArray = FloatArray(3)
    private var lastMagneticValues: FloatArray = FloatArray(3)
    private var spareFloatBigR: Float = 0f
    private var spareIntJ: Int = 0
    private var spareIntK: Int = 0
    private var spareIntL: Int = 0
    private var spareIntM: Int = 0
    private val handler = Handler()
    /**
     * Works on the main thread, since the Handler is created when the activity is constructed, so
     * the view can be updated directly.
     */
    private var task = object :Runnable{
        override fun run() {

            Log.e("20191122c"," TYPE_ORIENTATION   倾斜角度 =  "+pitch)
            Log.e("20191122c"," TYPE_ORIENTATION   翻滚角度 =  "+roll)
            Log.e("20191122c"," TYPE_ORIENTATION   水平方位 =  "+heading)

            val mAttitude = ""+heading+" / "+pitch+" / "+roll
            findViewById<TextView>(AppResources.Id.tvAngleValue).text = " $mAttitude"


            // Differences are whole degrees because the angles are truncated to Int, so "> 0.5"
            // means at least +1 and "< -0.5" means at most -1.
            val dHeading =heading - lastHeading
            val dPitch = pitch - lastPitch
            val dRoll = roll - lastRoll

            val l = 200
            val bigApple = 200

            // A jump of 200 or more on all three axes sends move(false, 0, 0, 10); for example,
            // heading 359→1, pitch 100→-100 and roll 100→-100 give deltas -358, -200 and -200.
            if (Math.abs(dHeading) >= l && Math.abs(dPitch) >= l && Math.abs(dRoll) >= l){
                //三个方向都是一个大角度 不转动
                joystickModel?.move(false, 0 ,0,10)

            }else if (heading.toDouble() != headingSnapshot.toDouble() &&  dHeading >0.5  && dPitch in 0..1  && dRoll in 0..1){
                //比较左右
                joystickModel?.move(false, 360 ,bigApple,bigApple)
            }else if (heading.toDouble() != headingSnapshot.toDouble() &&  dHeading <-0.5  &&  dPitch in 0..1 && dRoll in 0..1){
                joystickModel?.move(false, 180 ,bigApple,bigApple)
            }else if (pitch.toDouble() != lastPitch.toDouble() &&   dPitch >0.5  && dHeading in 0..2 && dRoll in 0..1){
                // Pitch branches allow a heading delta of 0..2 but only a roll delta of 0..1, and
                // negative deltas on the other axes fail these ranges.
                joystickModel?.move(false, 90 ,bigApple,bigApple)
            }else if(pitch.toDouble() != lastPitch.toDouble() && dPitch < -0.5   &&  dHeading in 0..2 && dRoll in 0..1){
                joystickModel?.move(false, 270 ,bigApple,bigApple)
            }else{
                // Roll has to change by at least 2 degrees. Example: roll 5→8 with heading and
                // pitch steady sends move(true, 0, 200, 200).
                if (roll - lastRoll >1   && dHeading in 0..1  && dPitch in 0..1){
                    //先不管左右 但是不能是倾斜角度
                    joystickModel?.move(true, 0 ,bigApple,bigApple)
                }else if (roll - lastRoll < -1  && dHeading in 0..1  && dPitch in 0..1){
                    joystickModel?.move(true, 0 ,-bigApple,bigApple)
                }else{
                    // This covers both no movement and mixed movement that no branch above
                    // matches.
                    joystickModel?.move(false, 0 ,0,10)
                }

            }

            headingSnapshot = heading
            lastHeading = heading
            lastPitch = pitch
            lastRoll = roll

            // Reschedules itself, so the loop continues until removeCallbacks is called.
            handler.postDelayed(this,50)
        }

    }


    private fun registerSensors(context: Context, listener: SensorEventListener) {
        spareFloatBigR = 0f
        sensorManager =
            context.getSystemService(SENSOR_SERVICE) as SensorManager
        // Four sensors are registered, but onSensorChanged only uses TYPE_ORIENTATION events.
        sensorManager!!.registerListener(listener,sensorManager!!.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI)
        sensorManager!!.registerListener(listener,sensorManager!!.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI)
        sensorManager!!.registerListener(listener,sensorManager!!.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI)
        sensorManager!!.registerListener(listener,sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
    }

    private fun unregisterSensors(listener: SensorEventListener) {
        // sensorManager is null-safe, so a second call after the end button does nothing.
        sensorManager?.unregisterListener(listener)
        sensorManager = null
    }


    override fun configureStatusBar(config: ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.Layout.activity_somatosensory_control)


        val device = BleManager.getLatestDevice()
        // When there is no device, joystickModel stays null and the buttons are never wired.
        if (device == null) {
            finish()
        } else {
            joystickModel = JoystickControlModelImpl(device)
            findViewById<Button>(AppResources.Id.btStart).setOnClickListener {
                registerSensors(this,this)
                // Removing pending callbacks first stops repeated taps from starting several loops
                // at once.
                handler.removeCallbacks(task)
                handler.postDelayed(task,30)
            }
            findViewById<Button>(AppResources.Id.btEnd).setOnClickListener {
                unregisterSensors(this)
                handler.removeCallbacks(task)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterSensors(this)
        handler.removeCallbacks(task)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {

        // A null event throws here.
        val type = event!!.sensor
        when (type.type) {
            Sensor.TYPE_ORIENTATION ->{

                // The float angles are truncated toward zero, so 12.9 becomes 12 and -0.7 becomes
                // 0.
                heading = event.values[0].toInt()
                pitch = event.values[1].toInt()
                roll = event.values[2].toInt()


            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the model is paused here; sensors and the task keep running until the end button is
        // pressed or the activity is destroyed.
        joystickModel?.pause()
    }
}
