/*
 * Drives the joystick, auto-move and single-time-move controllers against TestDevice and
 * TestCommunicator. Each test asserts the exact hex of the frames the SDK writes and feeds the
 * device's replies back with receive. Every test plugs a fresh communicator first. Tests that
 * expect a reply wait until the written count reaches a given number before calling receive, so
 * each reply arrives after the frame it answers. The calls list records callback names in order,
 * so the final assertions check the sequence as well as the content.
 */
package com.telnevia.lib.gimbal.extensions.joystick

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.TestDevice
import com.telnevia.lib.gimbal.data.TargetAngle
import com.telnevia.lib.gimbal.entity.Axis
import com.telnevia.lib.gimbal.hex
import com.telnevia.lib.gimbal.plugTestCommunicator
import com.telnevia.lib.gimbal.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The joystick, auto-move and single-time-move controllers on protocol 2, with the device's
 * replies fed back as frames.
 */
@RunWith(RobolectricTestRunner::class)
class MoveControllersTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh TestDevice and an
     * empty calls list.
     */
    private val device = TestDevice(2)
    private val calls = CopyOnWriteArrayList<String>()

    @Test
    fun joystickIsClampedAndZeroesKeepComingUntilTheKeepDurationEnds() {
        val communicator = plugTestCommunicator(device)
        device.properties.joystickControlProperty.apply {
            keepZeroSendingDuration = 400
            transmitFrequency = 50
        }
        Gimbal.getInstance().getRequesterProvider(device).pushRequester.controlJoystick(false, 300, -20)
        // Course 300 is clamped to 255; pitch -20.
        assertEquals("A5 5A 03 00 0E 00 00 05 00 00 FF 00 EC FF 40 45", communicator.written[0].hex())
        val zero = "A5 5A 03 00 0E 00 00 05 00 00 00 00 00 00 CC 45"
        // The all-zero frame must follow the clamped frame written first.
        waitFor { communicator.written.any { it.hex() == zero } }
        // Sleeps 500 ms, longer than the keepZeroSendingDuration of 400 set above, then checks
        // that 200 ms more add no frames, so the zeros have stopped.
        Thread.sleep(500)
        val count = communicator.written.size
        Thread.sleep(200)
        assertEquals(count, communicator.written.size)
    }

    @Test
    fun protocolZeroJoystickGoesToTheAxisHeadersClampedTo450() {
        val legacy = TestDevice(0)
        val communicator = plugTestCommunicator(legacy)
        // With roll flagged the course value drives the roll axis.
        Gimbal.getInstance().getRequesterProvider(legacy).pushRequester.controlJoystick(true, 300, -500)
        // Exactly two frames in this order, one per axis; the pitch of -500 lies outside the 450
        // limit the test name gives.
        assertEquals(listOf("A5 5A 01 05 02 C2 01 63 18", "A5 5A 02 05 02 3E FE ED BE"), communicator.written.map { it.hex() })
    }

    @Test
    fun autoMoveResetsThenSendsEachAngleAndWaitsForItsArrival() {
        val communicator = plugTestCommunicator(device)
        device.properties.rotateSpecifiedAngleProperty.supported = true
        val controller = Gimbal.getInstance().controllerFactory.getAutoMoveController(device)
        controller.setCallback(object : AutoMoveController.Callback {
            override fun onArrive(controller: AutoMoveController, angle: TargetAngle) {
                calls += "arrive ${angle.axis} ${angle.angle}"
            }
            override fun onStart() { calls += "start" }
            override fun onFinish() { calls += "finish" }
            override fun onCancel() { calls += "cancel" }
            override fun onError(code: Int, msg: String) { calls += "error $code" }
        })
        controller.setTrackPoints(listOf(TargetAngle(Axis.COURSE, 30)))
        controller.start()
        // Reset first (use mode 2), acknowledged, then the gimbal reports the reset done.
        waitFor { communicator.written.size == 1 }
        assertEquals("A5 5A 03 02 33 20 00 01 00 02 3C 56", communicator.written[0].hex())
        // One receive delivers the acknowledgement and then the reset-done report; the angle frame
        // must come only after both.
        communicator.receive(device, "A5 5A 03 03 33 60 00 00 00 8C AD", "A5 5A 03 03 61 00 00 01 00 00 7F 3D")
        // Course 30 degrees goes out in tenths.
        waitFor { communicator.written.size == 2 }
        assertEquals("A5 5A 03 02 5D 20 00 03 00 00 2C 01 26 39", communicator.written[1].hex())
        // Acknowledgement then arrival; with a single track point, the arrival leads to onArrive
        // and then onFinish.
        communicator.receive(device, "A5 5A 03 03 5D 60 00 02 00 00 00 DC 57", "A5 5A 03 03 5D 00 00 02 00 00 00 C4 08")
        waitFor { calls.contains("finish") }
        // No cancel or error entry may appear between start and finish.
        assertEquals(listOf("start", "arrive COURSE 30", "finish"), calls)
    }

    @Test
    fun singleTimeMoveSendsItsSpeedUntilTheAngleIsCovered() {
        val communicator = plugTestCommunicator(device)
        val controller = Gimbal.getInstance().controllerFactory.getSingleTimeMoveController(device)
        controller.setCallback(object : SingleTimeMoveController.Callback {
            override fun onPrepared() { calls += "prepared" }
            override fun onStart() { calls += "start" }
            override fun onProgress(course: Int, pitch: Int) { calls += "progress $course $pitch" }
            override fun onFinish() { calls += "finish" }
            override fun onCancel() { calls += "cancel" }
            override fun onError(code: Int, msg: String) { calls += "error $code" }
        })
        // prepare's three reads go out one at a time, and each reply is given only after the frame
        // count shows that its request has been written.
        controller.prepare()
        // Course and pitch reverse (user parameters 11 and 10) are off; installation method 1.
        val replies = listOf(
            "A5 5A 03 03 20 80 00 03 00 0B 00 00 39 52",
            "A5 5A 03 03 20 80 00 03 00 0A 00 00 09 65",
            "A5 5A 03 03 1F 80 00 03 00 66 01 00 2C 27",
        )
        // i + 1 frames means request i has gone out, so no reply arrives before its request.
        replies.forEachIndexed { i, reply ->
            waitFor { communicator.written.size == i + 1 }
            communicator.receive(device, reply)
        }
        // Protocol 2 is ready once the gimbal reports follow mode 1.
        communicator.receive(device, "A5 5A 03 03 1E 00 00 08 00 01 00 00 00 00 00 00 50 6E AB")
        waitFor { calls.contains("prepared") }

        controller.move(100, 90, 0)
        val speed = "A5 5A 03 00 0E 00 00 05 00 00 64 00 00 00 EF D6"
        // Waits for both the speed frame and onStart, since the state frames below only count
        // after the start.
        waitFor { communicator.written.any { it.hex() == speed } && calls.contains("start") }
        // The first state after the start is the baseline; 95 degrees later the course is done.
        communicator.receive(device, "A5 5A 03 03 1E 00 00 08 00 01 00 00 00 00 01 00 50 5E 9C")
        communicator.receive(device, "A5 5A 03 03 1E 00 00 08 00 01 00 00 00 00 1D 25 50 4F 53")
        waitFor { calls.contains("finish") }
        // The single progress entry, 95 0, comes from the two state frames after the start, the
        // first taken as the baseline.
        assertEquals(listOf("prepared", "start", "progress 95 0", "finish"), calls)
        // The controller must no longer be running once onFinish has been called.
        assertTrue(!controller.isRunning)
    }
}
