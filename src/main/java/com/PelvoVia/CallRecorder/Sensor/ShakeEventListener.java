package com.PelvoVia.CallRecorder.Sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

// Класс-слушатель датчика, уведомляющий о встряхивании
public class ShakeEventListener implements SensorEventListener { 
	// Индексы осей
	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;
 
	// Интерфейс обработчика встряхивания
	public interface OnShakeListener {
		public void onShake();
	}
 
	// Минимальное ускорение
	private int mMinShakeAcceleration = 0;
	// Минимальное количество перемещений за встряхиванием
	private int mMinMovements = 0;
	// Длина тряски
	private int mMaxShakeDuration = 0;
	// Время паузы в направлении изменения за жестом
	private int mMaxPauseBetweenDirectionChange = 0;
	// Время первоно изменения направления
	private long mFirstDirectionChangeTime = 0;
	private long mLastDirectionChangeTime;
	// Минимальная пауза между вызовами обработчика встряхивания
	private int mMinPauseBetweenCallOnShake = 1000; // 1 sec
	// Время последнего вызова обработчика встряхивания
	private long mLastCallOnShakeTime = 0;
	// Количество изменений направлений    
	private int mDirectionChangeCount = 0;
	// Последние x, y и z ускорения
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	// слушатель событий
	private OnShakeListener mShakeListener; 
	//конструктор
	public ShakeEventListener(OnShakeListener sl, int minShakeAcceleration, int minMovements, int maxShakeDuration) {
		mShakeListener = sl;
		mMinShakeAcceleration = minShakeAcceleration;
		mMinMovements = minMovements;
		mMaxShakeDuration = maxShakeDuration;
		mMaxPauseBetweenDirectionChange = 200; // 0.2 sec
	}
	// Переопределённый метод: изменение точности
	@Override 
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	// Обработка новых показаний датчика и вызов обработчика встряхивания
	@Override 
	public void onSensorChanged(SensorEvent se) { 
		// Ось Х, Y, Z ускорения датчика
		float x = se.values[X];
		float y = se.values[Y];
		float z = se.values[Z];
		// Обчисление изменения ускорения вдоль каждой из трёх осей с учётом прошлых значений
		float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
		// Измененение ускорения уложелось на минимальное требование 
		if (totalMovement > mMinShakeAcceleration) {
			// получить текущее время
			long now = System.currentTimeMillis();
			// сохранить время первого изменения движения
			if (mFirstDirectionChangeTime == 0) {
				// Starts a new gesture window; zero means no gesture is in progress.
				mFirstDirectionChangeTime = now;
				mLastDirectionChangeTime = now;
			}
			long lastChangeFromFirst = now - mFirstDirectionChangeTime;	// общая длина встряхивания			
			// With mLastCallOnShakeTime at zero this is the full wall-clock time, so the first
			// shake is never blocked by the pause.
			long lastChangeFromLastCallOnShake = now - mLastCallOnShakeTime; // время с последнего вызова

			// проверка прошло ли достаточно времени от начала встрячхивания и можно ли в принцие вызвать onShake
			if (lastChangeFromFirst < mMaxShakeDuration & lastChangeFromLastCallOnShake > mMinPauseBetweenCallOnShake) {
				mLastDirectionChangeTime = now;
				mDirectionChangeCount++;
				// сохранеие последнего изменения ускорения для текущего
				lastX = x;
				lastY = y;
				lastZ = z;		
				// проверка мы ли дошли до количества изменения ускорения
				if (mDirectionChangeCount >= mMinMovements) { 
					long totalDuration = now - mFirstDirectionChangeTime; 
					// Repeats the window check already made above with the same now, so it always
					// passes here.
					if (totalDuration < mMaxShakeDuration) { 
						mShakeListener.onShake(); 
						mLastCallOnShakeTime = now; 
						// Clears the gesture so the next shake has to count mMinMovements changes
						// again from scratch.
						resetShakeParameters(); 
					}
				}
			} else {
				resetShakeParameters();
			}
		}
	}
	// Сброс параметров встряхивания
	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		// Zeroing the baseline makes the next reading's movement its full x+y+z sum.
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}
}
