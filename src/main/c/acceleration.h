/* Acceleration of GPSLibrary: the acceleration fixes the sensors queue. */
#ifndef ACCELERATION_H
#define ACCELERATION_H

#include "fixtypes.h"

/* An acceleration fix came (Fixes' fixes_queue_acceleration): it counts for the live values and their maximum. */
void acceleration_note_fix (const AccelerationFix *fix);

#endif
