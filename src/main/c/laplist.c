/* LapList of GPSLibrary: the sections and rows of the lap list, grouped and filtered. */
#include <stdlib.h>
#include <string.h>
#include "gpslib.h"
#include "laptimes.h"
#include "pois.h"

/* Grouping (LapListActivity): 0 laps, 1 track days, 2 sessions, 3 years. Section types: 1 a track, 7 no
   title. Row types: 2 the track's POI set, 3 a lap, 4 a track day, 5 a session, 6 a year, 7 "no laps
   matching". A group's index is its first lap; a sub list (rootIndex set) shows the laps of the group of
   its root lap. Filter: vehicle (0 all), tags (0 all, else laps with any of them), dates (0 all, 1 the
   latest track day, 2 the latest session). */
typedef struct {
  int type, index, numLaps, tags, group;
} Row;

typedef struct {
  int type, index, numLaps, firstRow, numRows;
} Section;

typedef struct {
  int grouping, root;
  int vehicle, tags, dates;
  int numLaps;
  Row *rows;
  int nrows;
  Section *sections;
  int nsections;
} LapList;

static Row *add_row (LapList *l, int type, int index)
{
  Row *r = realloc (l->rows, (size_t)(l->nrows + 1) * sizeof *r);

  if (r == NULL)
    return NULL;
  l->rows = r;
  r = &r[l->nrows++];
  memset (r, 0, sizeof *r);
  r->type = type, r->index = index;
  l->sections[l->nsections - 1].numRows++;
  return r;
}

static void add_section (LapList *l, int type, int index)
{
  Section *s = realloc (l->sections, (size_t)(l->nsections + 1) * sizeof *s);

  if (s == NULL)
    return;
  l->sections = s;
  s = &s[l->nsections++];
  memset (s, 0, sizeof *s);
  s->type = type, s->index = index, s->firstRow = l->nrows;
}

static int group_range (int grouping, const LapRecord *all, int n, int i, int *first, int *last)
{
  int f, l;

  if (grouping == 1)
    return lt_trackday (all, n, i, first, last);
  if (grouping == 2)
    return lt_session (all, n, i, first, last);
  for (f = i; f > 0 && all[f - 1].trackIndex == all[i].trackIndex && all[f - 1].dateAndTimeInSeconds / 31556952 == all[i].dateAndTimeInSeconds / 31556952; f--)
    ;
  for (l = i; l + 1 < n && all[l + 1].trackIndex == all[i].trackIndex && all[l + 1].dateAndTimeInSeconds / 31556952 == all[i].dateAndTimeInSeconds / 31556952; l++)
    ;
  *first = f, *last = l;
  return l - f + 1;
}

static void build (LapList *l)
{
  int n, i, t, from = 0, to, first, last;
  LapRecord *all = lt_all (&n);
  bool *shown = n > 0 ? calloc ((size_t)n, sizeof *shown) : NULL;
  struct Laps *laps = laps_instance ();

  free (l->rows), free (l->sections);
  l->rows = NULL, l->sections = NULL;
  l->nrows = l->nsections = l->numLaps = 0;
  to = n - 1;
  if (l->dates != 0 && n > 0)
    (l->dates == 1 ? lt_trackday : lt_session) (all, n, n - 1, &from, &to);
  if (l->root != LAPS_NO_LAP && l->grouping != 0 && l->root < n)
    {
      group_range (l->grouping, all, n, l->root, &first, &last);
      from = from > first ? from : first, to = to < last ? to : last;
    }
  for (i = from; i <= to && shown != NULL; i++)
    shown[i] = (l->vehicle == 0 || all[i].vehicleIndex == l->vehicle) && (l->tags == 0 || (all[i].tags & l->tags) != 0);
  for (i = 0; i < n; i++)
    l->numLaps += shown[i];
  if (l->root != LAPS_NO_LAP)
    {
      /* a sub list: the laps of the root's group */
      add_section (l, 7, l->root);
      for (i = 0; i < n; i++)
        if (shown[i])
          {
            Row *r = add_row (l, 3, i);

            if (r != NULL)
              r->numLaps = 1, r->tags = all[i].tags, r->group = lt_session (all, n, i, &first, &last) > 0 ? first : i;
          }
      l->sections[0].numLaps = l->numLaps;
    }
  else
    for (t = 0; t <= LAPS_NO_TRACK; t++)
      {
        bool hasPOIs = t > 0 && t <= laps_num_real_tracks (laps) && pois_count_for_track (pois_instance (), t) > 0;
        int groups = 0, lastGroup = -1;

        for (i = 0; i < n && !(shown[i] && all[i].trackIndex == t); i++)
          ;
        if (i == n && !(hasPOIs && l->grouping == 0))
          continue;
        add_section (l, 1, t);
        if (hasPOIs && l->grouping == 0)
          add_row (l, 2, t);
        for (; i < n; i++)
          if (shown[i] && all[i].trackIndex == t)
            {
              Row *r;

              l->sections[l->nsections - 1].numLaps++;
              group_range (l->grouping ? l->grouping : 2, all, n, i, &first, &last);
              if (first != lastGroup)
                groups++, lastGroup = first;
              if (l->grouping == 0)
                {
                  if ((r = add_row (l, 3, i)) != NULL)
                    r->numLaps = 1, r->tags = all[i].tags, r->group = groups;
                }
              else if (l->nrows == 0 || l->sections[l->nsections - 1].numRows == 0 || l->rows[l->nrows - 1].index != first)
                {
                  if ((r = add_row (l, 3 + l->grouping, first)) != NULL)
                    r->numLaps = 1, r->tags = all[i].tags, r->group = groups;
                }
              else
                l->rows[l->nrows - 1].numLaps++, l->rows[l->nrows - 1].tags |= all[i].tags;
            }
      }
  if (l->nsections == 0 && n > 0)
    {
      add_section (l, 7, LAPS_NO_LAP);
      add_row (l, 7, LAPS_NO_LAP);
    }
  free (shown);
  free (all);
}

static const Section *section_at (LapList *l, int section)
{
  return l != NULL && section >= 0 && section < l->nsections ? &l->sections[section] : NULL;
}

static const Row *row_at (LapList *l, int section, int row)
{
  const Section *s = section_at (l, section);

  return s != NULL && row >= 0 && row < s->numRows ? &l->rows[s->firstRow + row] : NULL;
}

#define LL(env, self) GL_PEER (env, self, LapList)

JNIEXPORT jlong JNICALL Java_com_obrivik_gpslibrary_model_LapList_createPeer (JNIEnv *env, jclass cls, jint grouping, jint root)
{
  LapList *l = calloc (1, sizeof *l);

  (void)env, (void)cls;
  if (l == NULL)
    return 0;
  l->grouping = grouping, l->root = root;
  build (l);
  return GL_HANDLE (l);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapList_finalizePeer (JNIEnv *env, jobject self)
{
  LapList *l = LL (env, self);

  if (l == NULL)
    return JNI_FALSE;
  gl_set_peer (env, self, 0);
  free (l->rows), free (l->sections), free (l);
  return JNI_TRUE;
}

/* Sets grouping and filter and rebuilds the list; true when there are laps to show. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapList_setFilter (JNIEnv *env, jobject self, jint grouping, jint vehicle, jint tags, jint dates)
{
  LapList *l = LL (env, self);

  if (l == NULL)
    return JNI_FALSE;
  l->grouping = grouping, l->vehicle = vehicle, l->tags = tags, l->dates = dates;
  build (l);
  return l->numLaps > 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getNumLaps (JNIEnv *env, jobject self)
{
  LapList *l = LL (env, self);

  return l != NULL ? l->numLaps : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_numSections (JNIEnv *env, jobject self)
{
  LapList *l = LL (env, self);

  return l != NULL ? l->nsections : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_numRowsForSection (JNIEnv *env, jobject self, jint section)
{
  const Section *s = section_at (LL (env, self), section);

  return s != NULL ? s->numRows : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getSectionIndexType (JNIEnv *env, jobject self, jint section)
{
  const Section *s = section_at (LL (env, self), section);

  return s != NULL ? s->type : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getSectionIndexNumLaps (JNIEnv *env, jobject self, jint section)
{
  const Section *s = section_at (LL (env, self), section);

  return s != NULL ? s->numLaps : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getSectionIndex (JNIEnv *env, jobject self, jint section)
{
  const Section *s = section_at (LL (env, self), section);

  return s != NULL ? s->index : LAPS_NO_LAP;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getRowIndex (JNIEnv *env, jobject self, jint section, jint row)
{
  const Row *r = row_at (LL (env, self), section, row);

  return r != NULL ? r->index : LAPS_NO_LAP;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getRowIndexType (JNIEnv *env, jobject self, jint section, jint row)
{
  const Row *r = row_at (LL (env, self), section, row);

  return r != NULL ? r->type : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getRowIndexNumLaps (JNIEnv *env, jobject self, jint section, jint row)
{
  const Row *r = row_at (LL (env, self), section, row);

  return r != NULL ? r->numLaps : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getRowIndexCombinedTags (JNIEnv *env, jobject self, jint section, jint row)
{
  const Row *r = row_at (LL (env, self), section, row);

  return r != NULL ? r->tags : 0;
}

JNIEXPORT jint JNICALL Java_com_obrivik_gpslibrary_model_LapList_getRowIndexGroup (JNIEnv *env, jobject self, jint section, jint row)
{
  const Row *r = row_at (LL (env, self), section, row);

  return r != NULL ? r->group : 0;
}

/* Where a lap shows: its own row, or the row of the group that holds it. */
JNIEXPORT jboolean JNICALL Java_com_obrivik_gpslibrary_model_LapList_getSectionAndRowForLapIndex (JNIEnv *env, jobject self, jint lapIndex, jobject section, jobject row)
{
  LapList *l = LL (env, self);
  int s, r;

  for (s = 0; l != NULL && s < l->nsections; s++)
    for (r = 0; r < l->sections[s].numRows; r++)
      {
        const Row *x = &l->rows[l->sections[s].firstRow + r];

        if ((x->type == 3 && x->index == lapIndex) || (x->type >= 4 && x->type <= 6 && lapIndex >= x->index && lapIndex < x->index + x->numLaps))
          {
            gl_out_int (env, section, s);
            gl_out_int (env, row, r);
            return JNI_TRUE;
          }
      }
  return JNI_FALSE;
}

/* Deletes the laps the list shows (newest first, so the indexes of the others hold). */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapList_deleteLapTimes (JNIEnv *env, jobject self, jobject queue)
{
  LapList *l = LL (env, self);
  int i, n;
  LapRecord *all;

  if (l == NULL)
    return;
  all = lt_all (&n);
  for (i = l->nrows - 1; i >= 0; i--)
    {
      const Row *x = &l->rows[i];
      int k;

      if (x->type == 3)
        lt_delete_lap (env, x->index, queue);
      else if (x->type >= 4 && x->type <= 6)
        for (k = x->index + x->numLaps - 1; k >= x->index; k--)
          if (k < n && (l->vehicle == 0 || all[k].vehicleIndex == l->vehicle) && (l->tags == 0 || (all[k].tags & l->tags) != 0))
            lt_delete_lap (env, k, queue);
    }
  free (all);
  build (l);
}

/* Writes the list to the trace when trace class `mask` is on. */
JNIEXPORT void JNICALL Java_com_obrivik_gpslibrary_model_LapList_log (JNIEnv *env, jobject self, jint mask)
{
  LapList *l = LL (env, self);
  int s, r;

  for (s = 0; l != NULL && s < l->nsections && gl_trace_enabled (mask); s++)
    {
      gl_trace (mask, 0, "LapList section %d: type %d index %d laps %d", s, l->sections[s].type, l->sections[s].index, l->sections[s].numLaps);
      for (r = 0; r < l->sections[s].numRows; r++)
        {
          const Row *x = &l->rows[l->sections[s].firstRow + r];

          gl_trace (mask, 0, "  row %d: type %d index %d laps %d tags %x group %d", r, x->type, x->index, x->numLaps, x->tags, x->group);
        }
    }
}
