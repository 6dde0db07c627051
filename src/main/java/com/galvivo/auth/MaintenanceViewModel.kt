/*
 * Holds a maintenance countdown in seconds as LiveData, seeded from the model, and ticks it down
 * each second on the elapsed-realtime clock once updateRemainingTime is called.
 */
package com.galvivo.auth

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class MaintenanceViewModel(
    val maintenanceModel: MaintenanceDialog.MaintenanceModel
) : ViewModel() {

    val remainingTime: LiveData<Int> get() = _remainingTime
    private val _remainingTime = MutableLiveData<Int>()

    init {
        _remainingTime.value = maintenanceModel.remainingTime
    }

    fun updateRemainingTime() {
        viewModelScope.launch {
            try {
                // Absolute end time on the elapsed-realtime clock, so the countdown does not drift
                val endTime = checkNotNull(_remainingTime.value) * 1000L + SystemClock.elapsedRealtime()
                // Stops only after a negative value is posted, so a start of 3 shows 2, 1, 0, then
                // -1.
                while (checkNotNull(_remainingTime.value) >= 0) {
                    delay(1000L)
                    // Recomputed from endTime so late delays do not add up: 1040 ms into a
                    // 3-second wait gives 1.96, rounded to 2.
                    _remainingTime.value = ((endTime - SystemClock.elapsedRealtime()) / 1000.0).roundToInt()
                }
            } catch (e: Throwable) {
                // Cancellation of viewModelScope surfaces from delay as a Throwable, so clearing
                // the ViewModel also lands here and logs.
                LoggerImpl.w("[MaintenanceViewModel] updateRemainingTime() exception: ${e.message}")
            }
        }
    }

    class Factory(private val initMaintenanceModel: MaintenanceDialog.MaintenanceModel) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Accepts MaintenanceViewModel or any supertype of it; other classes throw.
            if (modelClass.isAssignableFrom(MaintenanceViewModel::class.java)) {
                return MaintenanceViewModel(initMaintenanceModel) as T
            }
            throw IllegalArgumentException("Unknown class $modelClass")
        }
    }
}
