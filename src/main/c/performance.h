/* Performance tests of GPSLibrary: speed-range runs. */
#ifndef PERFORMANCE_H
#define PERFORMANCE_H

/* One cycle of the LapTimerEngine `engine` (its process): notes that the engine runs and, in performance mode,
   measures the run on the GPS fix that came since the last cycle. */
void performance_process (const void *engine);

#endif
