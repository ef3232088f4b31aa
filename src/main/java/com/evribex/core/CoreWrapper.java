/*
 * Mixes haptic playback into motor values for each position on a 20 ms clock. Patterns parsed from
 * tact files sit in patterns by key, and each submit puts a Play into plays, replacing any play
 * under the same key. On each tick, mix drops plays that have ended and asks every other play for
 * its frame at its current time. The frame applies reflection, vest turn, row shift and intensity,
 * and mix keeps the highest value per motor. The result is published as status only when a value
 * changed, and then the listeners run. getPositionStatus reads only status, so every value stays 0
 * until start has been called.
 */
package com.evribex.core;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

/**
 * The haptic core. It keeps the patterns registered from tact files, plays patterns, dots and paths
 * under keys, and on its own clock mixes all that plays into 20 motor values (0 to 100) for each
 * position. Each motor takes the highest value that any playing key gives it.
 */
public class CoreWrapper {
    public final static String TAG = LogUtils.makeLogTag(CoreWrapper.class);
    /**
     * Every position is stored as 20 values, even the 3- and 6-motor ones; the entries past a
     * position's grid stay 0.
     */
    private static final int MOTORS = 20;
    private static final int TICK_MILLIS = 20;
    private static final String VEST_FRONT = "VestFront";
    private static final String VEST_BACK = "VestBack";

    /**
     * Motor grids as { columns, rows }; the motor in column c and row r has index r * columns + c.
     */
    private static final Map<String, int[]> GRIDS = new LinkedHashMap<>();

    static {
        // The map keeps insertion order, which fixes the order positions are visited. The vest
        // halves use all 20 slots (4 x 5), the forearms 3 and the head 6.
        GRIDS.put(VEST_FRONT, new int[]{4, 5});
        GRIDS.put(VEST_BACK, new int[]{4, 5});
        GRIDS.put("ForearmL", new int[]{3, 1});
        GRIDS.put("ForearmR", new int[]{3, 1});
        GRIDS.put("Head", new int[]{6, 1});
    }

    public interface PlayerChangedCallback {
        void onChange();
    }

    /**
     * Drives one position from start to end (ms into its pattern): fixed dot values, or one point
     * moving along a path of { time, x, y, intensity } rows.
     */
    private static final class Feedback {
        /**
         * A position name; a feedback whose name is not in GRIDS is skipped when frames are built.
         */
        final String position;
        final float start;
        final float end;
        /**
         * Twenty motor values for a dot feedback; null for a path feedback.
         */
        final int[] dots;
        /**
         * Each row's time is absolute within the pattern, because parse has already added the
         * effect's start.
         */
        final float[][] path;

        Feedback(String position, float start, float end, int[] dots, float[][] path) {
            this.position = position;
            this.start = start;
            this.end = end;
            this.dots = dots;
            this.path = path;
        }
    }

    private static final class Pattern {
        final List<Feedback> feedbacks = new ArrayList<>();
        /**
         * The end of the latest effect, in ms. A play ends once its time reaches this value.
         */
        int length;
        boolean reflected;
    }

    /**
     * A pattern playing under a key since started, from the time from into it, with its options.
     */
    private static final class Play {
        final Pattern pattern;
        /**
         * Set when the Play is built, so each submit starts its play at the moment of the call.
         */
        final long started = System.currentTimeMillis();
        final int from;
        final float intensity;
        final float duration;
        final float offsetAngleX;
        final float offsetY;

        Play(Pattern pattern, int from, float intensity, float duration, float offsetAngleX, float offsetY) {
            this.pattern = pattern;
            this.from = from;
            this.intensity = intensity;
            this.duration = duration;
            this.offsetAngleX = offsetAngleX;
            this.offsetY = offsetY;
        }

        float time() {
            // Elapsed real time is divided by duration, so a larger duration slows the play; for
            // example, from 0, duration 2 and 300 ms elapsed give 150 ms into the pattern.
            return from + (System.currentTimeMillis() - started) / duration;
        }

        boolean ended() {
            return time() >= pattern.length;
        }

        Map<String, int[]> frame(float time) {
            Map<String, int[]> frame = emptyFrame();
            for (Feedback feedback : pattern.feedbacks) {
                int[] grid = GRIDS.get(feedback.position);
                // A feedback is active from start up to, but not including, end.
                if (grid == null || time < feedback.start || time >= feedback.end) {
                    continue;
                }
                int[] motors = frame.get(feedback.position);
                if (feedback.dots != null) {
                    // Only the grid's own motors are copied; for a ForearmL feedback that is
                    // indexes 0 to 2.
                    for (int i = 0; i < grid[0] * grid[1]; i++) {
                        motors[i] = Math.max(motors[i], feedback.dots[i]);
                    }
                } else {
                    // A path drives only the one motor nearest its interpolated point, with the
                    // point's intensity rounded.
                    float[] point = pointAt(feedback.path, time);
                    int motor = nearestMotor(grid, point[1], point[2]);
                    motors[motor] = Math.max(motors[motor], Math.round(point[3]));
                }
            }
            if (pattern.reflected) {
                // A swap in one line: the inner put stores ForearmL's values under ForearmR and
                // returns the old ForearmR values, which the outer put stores under ForearmL.
                frame.put("ForearmL", frame.put("ForearmR", frame.get("ForearmL")));
                for (String position : new String[]{VEST_FRONT, VEST_BACK, "Head"}) {
                    int columns = GRIDS.get(position)[0];
                    // In a 4-column row, columns 0 and 3 trade places, as do 1 and 2; for example,
                    // index 5 (column 1, row 1) moves to 6. The forearms are only swapped, not
                    // mirrored within.
                    remap(frame, position, (c, r) -> r * columns + columns - 1 - c);
                }
            }
            // The angle is rounded to steps of 45 degrees and wrapped into 0 to 7; for example, 90
            // gives 2 and -45 gives -1, which wraps to 7.
            turnVest(frame, Math.floorMod(Math.round(offsetAngleX / 45), 8));
            for (String position : GRIDS.keySet()) {
                int[] grid = GRIDS.get(position);
                // The shift is rounded per position. With offsetY 0.4, a vest moves round(2.0) = 2
                // rows down, while a one-row position moves round(0.4) = 0 rows and stays. At 0.5,
                // a one-row position moves 1 row, off its grid, and goes silent.
                int rows = Math.round(offsetY * grid[1]);
                // A row moved outside 0 to rows - 1 maps to -1, which remap drops. A negative
                // offsetY moves rows up.
                remap(frame, position, (c, r) -> r + rows >= 0 && r + rows < grid[1] ? (r + rows) * grid[0] + c : -1);
                int[] motors = frame.get(position);
                for (int i = 0; i < MOTORS; i++) {
                    // Values are scaled, rounded and capped at 100; for example, 80 at intensity
                    // 1.5 gives 120, which is capped to 100.
                    motors[i] = Math.min(100, Math.round(motors[i] * intensity));
                }
            }
            return frame;
        }
    }

    private final Map<String, Pattern> patterns = new ConcurrentHashMap<>();
    private final Map<String, Play> plays = new ConcurrentHashMap<>();
    private final List<PlayerChangedCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * tick replaces the whole map and never changes it after publishing, so a reader always sees
     * one complete frame.
     */
    private volatile Map<String, int[]> status = emptyFrame();

    /**
     * Starts the clock: about every 20 ms every position is recomputed, and a recompute that
     * changed any value is reported to every listener on the clock's thread.
     */
    public void start() {
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, TAG);
            // A daemon thread, so the clock does not keep the JVM alive. Each call to start
            // creates its own executor and thread.
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        // An exception that escaped would cancel the later runs of a fixed-rate task, so it is
        // logged here and the clock keeps ticking.
        try {
            Map<String, int[]> mixed = mix();
            boolean changed = false;
            for (String position : GRIDS.keySet()) {
                changed |= !Arrays.equals(mixed.get(position), status.get(position));
            }
            if (changed) {
                // status is replaced before the listeners run, so a listener that calls
                // getPositionStatus reads the new values.
                status = mixed;
                for (PlayerChangedCallback listener : listeners) {
                    listener.onChange();
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "tick: " + e.getMessage(), e);
        }
    }

    private Map<String, int[]> mix() {
        Map<String, int[]> mixed = emptyFrame();
        // Iterating a ConcurrentHashMap tolerates the removals below and submits from other
        // threads during the loop.
        for (Map.Entry<String, Play> entry : plays.entrySet()) {
            Play play = entry.getValue();
            float time = play.time();
            if (time >= play.pattern.length) {
                // The two-argument remove deletes the entry only if it still holds this play, so a
                // play submitted under the same key in the meantime survives.
                plays.remove(entry.getKey(), play);
                continue;
            }
            Map<String, int[]> frame = play.frame(time);
            for (String position : GRIDS.keySet()) {
                int[] motors = mixed.get(position);
                for (int i = 0; i < MOTORS; i++) {
                    // Each motor keeps the highest value across plays; for example, plays giving
                    // 30 and 70 to the same motor yield 70.
                    motors[i] = Math.max(motors[i], frame.get(position)[i]);
                }
            }
        }
        return mixed;
    }

    private static Map<String, int[]> emptyFrame() {
        Map<String, int[]> frame = new HashMap<>();
        for (String position : GRIDS.keySet()) {
            frame.put(position, new int[MOTORS]);
        }
        return frame;
    }

    /**
     * Moves every motor of the position to the index that to gives for its column and row; one sent
     * to -1 is dropped.
     */
    private static void remap(Map<String, int[]> frame, String position, IntBinaryOperator to) {
        int[] grid = GRIDS.get(position);
        int[] motors = frame.get(position);
        // A fresh array, so motors past the grid and any slot that nothing moves into end up 0.
        // When two motors map to the same slot, the one with the higher index wins.
        int[] moved = new int[MOTORS];
        for (int i = 0; i < grid[0] * grid[1]; i++) {
            // The column is i % columns and the row is i / columns; for example, vest index 6 is
            // column 2, row 1.
            int target = to.applyAsInt(i % grid[0], i / grid[0]);
            if (target >= 0) {
                moved[target] = motors[i];
            }
        }
        frame.put(position, moved);
    }

    /**
     * VestFront's columns 0..3 and then VestBack's columns 3..0 form a ring of 8 in each row; every
     * vest motor moves places steps along it.
     */
    private static void turnVest(Map<String, int[]> frame, int places) {
        int[] front = frame.get(VEST_FRONT);
        int[] back = frame.get(VEST_BACK);
        int[] turnedFront = new int[MOTORS];
        int[] turnedBack = new int[MOTORS];
        for (int row = 0; row < 5; row++) {
            for (int place = 0; place < 8; place++) {
                // Places 0 to 3 are front columns 0 to 3 and places 4 to 7 are back columns 3 to
                // 0. With places 1, front column 3 moves to back column 3, and back column 0 wraps
                // to front column 0.
                int value = place < 4 ? front[row * 4 + place] : back[row * 4 + 7 - place];
                // places comes from floorMod and is between 0 and 7, so the sum is never negative.
                int target = (place + places) % 8;
                if (target < 4) {
                    turnedFront[row * 4 + target] = value;
                } else {
                    turnedBack[row * 4 + 7 - target] = value;
                }
            }
        }
        frame.put(VEST_FRONT, turnedFront);
        frame.put(VEST_BACK, turnedBack);
    }

    /**
     * Finds the first row at or after time and interpolates all four columns between it and the
     * row before. For example, rows (100, 0, 0, 50) and (200, 1, 0, 100) at time 150 give (150,
     * 0.5, 0, 75). Rows with equal times give the later row. A one-row path, or a time past the
     * last row, returns the last row itself, not a copy.
     */
    private static float[] pointAt(float[][] path, float time) {
        for (int i = 1; i < path.length; i++) {
            if (time <= path[i][0]) {
                float[] a = path[i - 1];
                float[] b = path[i];
                float share = b[0] > a[0] ? (time - a[0]) / (b[0] - a[0]) : 1;
                float[] point = new float[4];
                for (int j = 0; j < 4; j++) {
                    point[j] = a[j] + (b[j] - a[j]) * share;
                }
                return point;
            }
        }
        return path[path.length - 1];
    }

    /**
     * The motor nearest to (x, y), the lower index on a tie. Motor (c, r) sits at
     * x = c / (columns - 1), y = r / (rows - 1), or 0.5 where there is one column or row.
     */
    private static int nearestMotor(int[] grid, float x, float y) {
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < grid[0] * grid[1]; i++) {
            // For example, a forearm grid of 3 x 1 places its motors at x 0, 0.5 and 1 with y 0.5,
            // so x = 0.3 lies 0.3, 0.2 and 0.7 away and picks motor 1.
            double distance = Math.hypot(x - coordinate(i % grid[0], grid[0]), y - coordinate(i / grid[0], grid[1]));
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static float coordinate(int index, int count) {
        return count == 1 ? 0.5f : (float) index / (count - 1);
    }

    private static int percent(double intensity) {
        // Tact intensities are fractions; for example, 0.456 becomes 46.
        return (int) Math.round(intensity * 100);
    }

    /**
     * Reads a tact file: project.tracks[].effects[], each with startTime, offsetTime and modes by
     * position name, playing dotMode or pathMode feedback as its mode says.
     */
    private static Pattern parse(String tactFile) throws JSONException {
        Pattern pattern = new Pattern();
        // A missing key or a wrong type throws JSONException, and register then logs the error and
        // keeps no pattern.
        JSONArray tracks = new JSONObject(tactFile).getJSONObject("project").getJSONArray("tracks");
        for (int t = 0; t < tracks.length(); t++) {
            JSONArray effects = tracks.getJSONObject(t).getJSONArray("effects");
            for (int e = 0; e < effects.length(); e++) {
                JSONObject effect = effects.getJSONObject(e);
                int start = effect.getInt("startTime");
                // offsetTime is the effect's length, so the effect covers startTime to startTime +
                // offsetTime.
                int end = start + effect.getInt("offsetTime");
                pattern.length = Math.max(pattern.length, end);
                JSONObject modes = effect.getJSONObject("modes");
                for (Iterator<String> names = modes.keys(); names.hasNext(); ) {
                    String position = names.next();
                    JSONObject mode = modes.getJSONObject(position);
                    // Any mode other than "DOT_MODE" is read as path mode.
                    boolean dotMode = "DOT_MODE".equals(mode.getString("mode"));
                    JSONArray feedbacks = mode.getJSONObject(dotMode ? "dotMode" : "pathMode").getJSONArray("feedback");
                    for (int f = 0; f < feedbacks.length(); f++) {
                        JSONObject feedback = feedbacks.getJSONObject(f);
                        JSONArray points = feedback.getJSONArray("pointList");
                        if (dotMode) {
                            int[] dots = new int[MOTORS];
                            for (int p = 0; p < points.length(); p++) {
                                JSONObject point = points.getJSONObject(p);
                                // An index outside 0 to 19 throws, and register's catch drops the
                                // whole file.
                                dots[point.getInt("index")] = percent(point.getDouble("intensity"));
                            }
                            // Feedback times are relative to the effect, and the end is capped at
                            // the effect's end. For example, an effect at 100 with offsetTime 200
                            // and a feedback from 0 to 300 is active from 100 to 300.
                            pattern.feedbacks.add(new Feedback(position, start + feedback.getInt("startTime"),
                                    Math.min(end, start + feedback.getInt("endTime")), dots, null));
                        } else if (points.length() > 0) {
                            float[][] path = new float[points.length()][];
                            for (int p = 0; p < points.length(); p++) {
                                JSONObject point = points.getJSONObject(p);
                                // Point times become absolute by adding the effect's start.
                                path[p] = new float[]{start + point.getInt("time"), (float) point.getDouble("x"),
                                        (float) point.getDouble("y"), percent(point.getDouble("intensity"))};
                            }
                            float last = path[path.length - 1][0];
                            // A path runs from its first point's time to its last, capped at the
                            // effect's end. A single-point path lasts until the effect ends.
                            pattern.feedbacks.add(new Feedback(position, path[0][0],
                                    path.length > 1 ? Math.min(end, last) : end, null, path));
                        }
                    }
                }
            }
        }
        return pattern;
    }

    public void addCallbackListener(PlayerChangedCallback callback) {
        listeners.add(callback);
    }

    public void registerProject(String key, String tactFile) {
        register(key, tactFile, false);
    }

    /**
     * Keeps the pattern mirrored left to right: ForearmL and ForearmR swap, and on every other
     * position column c becomes columns - 1 - c.
     */
    public void registerProjectReflected(String key, String tactFile) {
        register(key, tactFile, true);
    }

    private void register(String key, String tactFile, boolean reflected) {
        try {
            Pattern pattern = parse(tactFile);
            pattern.reflected = reflected;
            // A new pattern replaces any pattern under the same key. A file that fails to parse
            // leaves the old pattern in place. Plays already running keep the Pattern they started
            // with.
            patterns.put(key, pattern);
        } catch (Exception e) {
            Log.e(TAG, "register: " + key + " is no tact file: " + e.getMessage(), e);
        }
    }

    public boolean isRegistered(String key) {
        return patterns.containsKey(key);
    }

    public void submitDotArray(String key, String position, int[] values, int durationMillis) {
        Pattern pattern = new Pattern();
        pattern.length = durationMillis;
        // The values are cloned, so the caller may reuse its array. They are used as given, with
        // no conversion to percent.
        pattern.feedbacks.add(new Feedback(position, 0, durationMillis, values.clone(), null));
        plays.put(key, new Play(pattern, 0, 1, 1, 0, 0));
    }

    /**
     * Each point drives the motor nearest to it for the whole duration.
     */
    public void submitPathArray(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
        Pattern pattern = new Pattern();
        pattern.length = durationMillis;
        for (int i = 0; i < intensity.length; i++) {
            pattern.feedbacks.add(new Feedback(position, 0, durationMillis, null,
                    new float[][]{{0, x[i], y[i], intensity[i]}}));
        }
        plays.put(key, new Play(pattern, 0, 1, 1, 0, 0));
    }

    /**
     * Plays the pattern of key under altKey: values times intensity, time stretched by duration,
     * the vest turned by offsetAngleX degrees and every position moved offsetY of its rows down.
     */
    public void submitRegisteredWithOption(String key, String altKey, float intensity, float duration,
                                           float offsetAngleX, float offsetY) {
        Pattern pattern = patterns.get(key);
        if (pattern == null) {
            Log.w(TAG, "submitRegisteredWithOption: not registered " + key);
            return;
        }
        // The play is stored under altKey, so one pattern can run under several altKeys at once,
        // and isPlaying and turnOff must be given the altKey.
        plays.put(altKey, new Play(pattern, 0, intensity, duration, offsetAngleX, offsetY));
    }

    public void submitRegisteredWithTime(String key, int startTimeMillis) {
        Pattern pattern = patterns.get(key);
        if (pattern == null) {
            Log.w(TAG, "submitRegisteredWithTime: not registered " + key);
            return;
        }
        // Playback starts startTimeMillis into the pattern. A start at or past the pattern's
        // length counts as ended at once and is dropped on the next tick.
        plays.put(key, new Play(pattern, startTimeMillis, 1, 1, 0, 0));
    }

    public boolean isPlaying(String key) {
        Play play = plays.get(key);
        // The play's time is checked here directly, so this turns false as soon as the play ends,
        // even before a tick removes it.
        return play != null && !play.ended();
    }

    public boolean isAnythingPlaying() {
        for (Play play : plays.values()) {
            if (!play.ended()) {
                return true;
            }
        }
        return false;
    }

    public byte[] getPositionStatus(String position) {
        byte[] values = new byte[MOTORS];
        int[] motors = status.get(position);
        // An unknown position name finds no entry and returns all zeros. Values are between 0 and
        // 100, so they fit in a byte unchanged.
        for (int i = 0; motors != null && i < MOTORS; i++) {
            values[i] = (byte) motors[i];
        }
        return values;
    }

    public void turnOff(String key) {
        // The motors fall to 0 only on the next tick, and only where no other play drives them.
        plays.remove(key);
    }

    public void turnOffAll() {
        plays.clear();
    }
}
