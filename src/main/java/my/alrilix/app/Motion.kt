/*
 * Projects linear acceleration onto the world East and North axes and passes those components to
 * reckoner, along with the total magnitude and the event timestamp. Rotation events only refresh
 * the shared matrix. Acceleration events are ignored until a rotation event has arrived since the
 * last start(), so the matrix is never used while empty or stale. start() registers both sensors
 * at the sampling period set in the companion object, and stop() unregisters them and clears that
 * flag.
 */
package my.alrilix.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Lifecycle holder for the dead-reckoning sensors: rotates linear
 * acceleration into the world frame with the game rotation vector and
 * feeds [DeadReckoner]. Without both sensors [available] is false and
 * nothing is registered.
 */
class Motion(context: Context) : SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val linear = sensors?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val rotation = sensors?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private var haveRotation = false
    /**
     * A row-major 3×3 device-to-world rotation matrix. It is written on each rotation event and
     * read on each acceleration event.
     */
    private val matrix = FloatArray(9)
    val reckoner = DeadReckoner()

    val available get() = linear != null && rotation != null

    fun start() {
        if (!available) return
        sensors?.registerListener(this, linear, SAMPLE_US)
        sensors?.registerListener(this, rotation, SAMPLE_US)
    }

    fun stop() {
        sensors?.unregisterListener(this)
        haveRotation = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(matrix, event.values)
                haveRotation = true
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                if (!haveRotation) return
                val (ax, ay, az) = event.values
                // Device → world East/North: row 0 = East, row 1 = North.
                val east = matrix[0] * ax + matrix[1] * ay + matrix[2] * az
                val north = matrix[3] * ax + matrix[4] * ay + matrix[5] * az
                // The magnitude comes from the device-frame values, and a rotation does not change
                // it, so it needs no transform. The timestamp is the sensor event time in
                // nanoseconds.
                reckoner.onSensor(
                    east.toDouble(),
                    north.toDouble(),
                    sqrt((ax * ax + ay * ay + az * az).toDouble()),
                    event.timestamp,
                )
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        const val SAMPLE_US = 40_000  // 25 Hz
    }
}
