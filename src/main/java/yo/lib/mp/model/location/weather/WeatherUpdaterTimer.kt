package yo.lib.mp.model.location.weather

import app.time.IdleTimer

// Creates the timer used by the weather updater.
internal val WeatherUpdaterTimer: () -> IdleTimer = { IdleTimer(1000L) }
