/*
 * Tracks which scheduled radio program is airing now. It maps today's weekday onto a date in a
 * configured week, fetches that date's schedule with Volley, and picks the entry whose window
 * covers the current time of day. getInstance must run before any update so the request queue,
 * AlarmManager and broadcast PendingIntent exist, and config must be set before updates can match
 * a day. recalculate fills currentProgram, falling back to a placeholder that spans the gap
 * between programs, and sets an exact alarm at its end that broadcasts
 * UPDATE_CURRENT_PROGRAM_ACTION. The fetched list is cached in todaysPrograms, and each failure
 * path shown resets it to null.
 */
package com.calmetor.audioplayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSDProgramManager {
    private static final String TAG = "OSDProgramManager";
    public static final String UPDATE_CURRENT_PROGRAM_ACTION = "com.calmetor.audioplayer.OSDProgramManager.UPDATE_CURRENT_PROGRAM_ACTION";

    /**
     * Eagerly created singleton, so every caller shares the cached schedule, the matched day and
     * the alarm.
     */
    private static final OSDProgramManager instance = new OSDProgramManager();
    private RequestQueue requestQueue;
    private Config config;
    /**
     * Date in the configured week whose schedule is used; recalculate combines its year, month and
     * day with the current time of day.
     */
    private Calendar matchingCalendar;
    /**
     * Kept sorted by ascending startTime; null means no usable schedule for the matched day.
     */
    private ArrayList<Program> todaysPrograms;
    private AlarmManager alarmManager;
    private Program currentProgram;
    private PendingIntent updateNowPlayingPendingIntent;

    /**
     * Every call runs setup, but setup fills only null fields, so the first context passed is the
     * one used.
     */
    public static OSDProgramManager getInstance(Context context) {
        return instance.setup(context);
    }

    private OSDProgramManager() {}

    private OSDProgramManager setup(Context context) {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        if(alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if(updateNowPlayingPendingIntent == null) {
            // Built once and reused, so the cancel in setAlarm matches the alarm set earlier and
            // each new alarm replaces the previous one.
            updateNowPlayingPendingIntent = PendingIntent.getBroadcast(context, 0xC9, new Intent(UPDATE_CURRENT_PROGRAM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return this;
    }

    /**
     * Only stores the config and returns this for chaining; no fetch starts until an update method
     * is called.
     */
    public OSDProgramManager config(Config config) {
        this.config = config;

        return this;
    }

    /**
     * Keeps only the time of day from time and moves it onto today's date. For example, a program
     * ending at 14:00 on the configured date, with the time now 15:30, gives an alarm at 14:00
     * tomorrow.
     */
    private void setAlarm(Long time, PendingIntent intent) {
        if(alarmManager != null) {
            Calendar currentCalendar = Calendar.getInstance();
            Date setupTime = new Date(time);
            Calendar setUpCalendar = Calendar.getInstance();

            setUpCalendar.setTime(setupTime);
            setUpCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
            setUpCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
            setUpCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH));
            Long exactInTime = setUpCalendar.getTimeInMillis();

            if(exactInTime < Calendar.getInstance().getTimeInMillis()) {
                setUpCalendar.add(Calendar.DATE, 1);
                exactInTime = setUpCalendar.getTimeInMillis();
            }

            // Cancelling first leaves at most one pending alarm for this intent.
            alarmManager.cancel(intent);
            // From API level 23, setExactAndAllowWhileIdle lets the alarm fire while the device is
            // idle in Doze; older levels use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, exactInTime, intent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, exactInTime, intent);
            }
        }
    }

    /**
     * Reuses the cached list without a network call while it holds the matched day's programs.
     * With no list, as after a failed fetch, or when the matched day has changed, it fetches.
     */
    public void updateCurrentProgram(final ProgramListener programListener) {
        // Holds the previous match to detect a day change. getCalendar(0) returns the same
        // firstDay object, and other indexes return clones at the same offset, so the same weekday
        // compares equal.
        Calendar previousDay = matchingCalendar;
        updateMatchingCalendarDay();

        // Runs before the check, so a cached list is still matched against the current time even
        // when no fetch follows.
        recalculate();

        if(currentProgram != null && todaysPrograms != null && matchingCalendar.equals(previousDay)) {
            programListener.onResult(currentProgram);
        } else {
            fetchAndUpdateCurrentProgram(programListener);
        }
    }

    /**
     * Always goes to the network. The listener gets whatever recalculate left in currentProgram: a
     * real entry, the placeholder, or null when no day could be matched.
     */
    public void fetchAndUpdateCurrentProgram(final ProgramListener programListener) {
        updateMatchingCalendarDay();

        updateTodaysPrograms(new ProgramsListener() {
            @Override
            public void onResult(ArrayList<Program> array) {
                recalculate();

                programListener.onResult(currentProgram);
            }
        });
    }

    /**
     * Same fetch without a callback; the result lands only in currentProgram and in the next
     * alarm.
     */
    public void fetchAndUpdateCurrentProgram() {
        updateMatchingCalendarDay();

        updateTodaysPrograms(new ProgramsListener() {
            @Override
            public void onResult(ArrayList<Program> array) {
                recalculate();
            }
        });
    }

    private void recalculate() {
        if(matchingCalendar == null) {
            return;
        }

        // Reference time is the current hour, minute and second placed on the matched date. For
        // example, with the match three days after firstDay and the time now 10:15, it is that
        // date at 10:15.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.set(Calendar.YEAR, matchingCalendar.get(Calendar.YEAR));
        nowCalendar.set(Calendar.MONTH, matchingCalendar.get(Calendar.MONTH));
        nowCalendar.set(Calendar.DAY_OF_MONTH, matchingCalendar.get(Calendar.DAY_OF_MONTH));
        Long referenceTime = nowCalendar.getTimeInMillis();

        // The start and end calendars bound the placeholder to the whole matched date, from
        // 00:00:00 to 23:59:59.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.YEAR, matchingCalendar.get(Calendar.YEAR));
        startCalendar.set(Calendar.MONTH, matchingCalendar.get(Calendar.MONTH));
        startCalendar.set(Calendar.DAY_OF_MONTH, matchingCalendar.get(Calendar.DAY_OF_MONTH));
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        Long startTime = startCalendar.getTimeInMillis();

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.YEAR, matchingCalendar.get(Calendar.YEAR));
        endCalendar.set(Calendar.MONTH, matchingCalendar.get(Calendar.MONTH));
        endCalendar.set(Calendar.DAY_OF_MONTH, matchingCalendar.get(Calendar.DAY_OF_MONTH));
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        Long endTime = endCalendar.getTimeInMillis();

        Program current = new Program();
        current.startTime = startTime;
        current.endTime = endTime;
        current.title = "QUB radio en direct";
        current.id = "no-program";
        current.description = "";
        current.directedBy = "";

        // With no list the placeholder covers the full day, and the method returns before
        // setAlarm, so no alarm is set.
        if(todaysPrograms == null || todaysPrograms.size() == 0) {
            currentProgram = current;
            return;
        }

        // End times are exclusive, and if windows overlap, the last match in start order wins.
        for(int i = 0; i < todaysPrograms.size(); i++) {
            Program program = todaysPrograms.get(i);
            if(referenceTime >= program.startTime && referenceTime < program.endTime) {
                current = program;
            }
        }

        // Because the list is sorted by start, the first entry starting after the reference time
        // is the next program.
        Program upcoming = null;
        for(int i = 0; i < todaysPrograms.size(); i++) {
            Program program = todaysPrograms.get(i);

            if(upcoming == null && referenceTime < program.startTime) {
                upcoming = program;
            }
        }

        // Takes the last entry in list order whose end is strictly before the reference time.
        Program past = null;
        for(int i = 0; i < todaysPrograms.size(); i++) {
            Program program = todaysPrograms.get(i);

            if(referenceTime > program.endTime) {
                past = program;
            }
        }

        // Only the placeholder is narrowed to the gap. With A at 08:00–10:00, B at 11:00–12:00 and
        // a reference time of 10:30, it becomes 10:00–11:00.
        if(current.id == "no-program") {
            if(past != null && current != null) {
                current.startTime = past.endTime;
            }
            if(upcoming != null && current != null) {
                current.endTime = upcoming.startTime;
            }
        }

        currentProgram = current;
        // The alarm at the end of the chosen entry makes the broadcast fire when it stops airing;
        // setAlarm moves the time onto today's date.
        if(currentProgram != null && currentProgram.endTime != null) {
            setAlarm(currentProgram.endTime, updateNowPlayingPendingIntent);
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), giving indexes 0–6, so Sunday maps to
     * firstDay and Wednesday to firstDay plus three days. Without a config, matchingCalendar is
     * left unchanged.
     */
    private void updateMatchingCalendarDay() {
        if(config != null) {
            Calendar calendar = Calendar.getInstance();
            int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
            matchingCalendar = config.getCalendar(calendarDay - 1);
        }
    }

    /**
     * Each handled outcome writes todaysPrograms before calling the listener, so a recalculate
     * inside the callback sees the new state.
     */
    private void updateTodaysPrograms(final ProgramsListener listener) {
        if(matchingCalendar == null) {
            todaysPrograms = null;
            listener.onResult(null);
            return;
        }

        // The URL is built from the matched date formatted as yyyy-MM-dd.
        String url = config.getUrl(matchingCalendar);
        if(config.useQuebecor()) {
            // The useQuebecor endpoint answers with an array whose first element holds a "result"
            // array. Any nested "program" object is also parsed into ProgramDetails and attached.
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // expected answer
                            if(response != null && response.length() != 0) {
                                try {
                                    JSONObject responseObject = response.getJSONObject(0);
                                    if(responseObject.has("result") && !responseObject.isNull("result")) {
                                        JSONArray results = responseObject.getJSONArray("result");
                                        ArrayList<Program> programs = new ArrayList<>();

                                        Gson gson = new Gson();
                                        for(int i = 0; i < results.length(); i++) {
                                            JSONObject resultObject = results.getJSONObject(i);
                                            Program program = gson.fromJson(resultObject.toString(), Program.class);
                                            if(resultObject.has("program")) {
                                                JSONObject programObject = resultObject.getJSONObject("program");
                                                ProgramDetails detail = gson.fromJson(programObject.toString(), ProgramDetails.class);
                                                program.program = detail;
                                            }
                                            programs.add(program);
                                        }

                                        // Sorting here is what lets recalculate take the first
                                        // later start as the upcoming program.
                                        Collections.sort(programs, new SortByDate(OSDProgramManager.this));

                                        todaysPrograms = programs;
                                        listener.onResult(programs);
                                    } else {
                                        todaysPrograms = null;
                                        listener.onResult(null);
                                    }
                                } catch (JSONException e) {
                                    todaysPrograms = null;
                                    listener.onResult(null);
                                }
                            } else {
                                todaysPrograms = null;
                                listener.onResult(null);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    todaysPrograms = null;
                    listener.onResult(null);
                }
            });

            requestQueue.add(request);
        } else {
            // The other endpoint answers with a single object holding a "result" array of
            // programs.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response.has("result") && !response.isNull("result")) {
                                try {
                                    JSONArray array = response.getJSONArray("result");
                                    ArrayList<Program> programs = new ArrayList<Program>();

                                    Gson gson = new Gson();
                                    for(int i = 0; i < array.length(); i++) {
                                        Object obj = array.getJSONObject(i);
                                        Program program = gson.fromJson(obj.toString(), Program.class);
                                        programs.add(program);
                                    }

                                    Collections.sort(programs, new SortByDate(OSDProgramManager.this));

                                    todaysPrograms = programs;
                                    listener.onResult(programs);
                                } catch (JSONException e) {
                                    todaysPrograms = null;
                                    listener.onResult(null);
                                }
                            } else {
                                todaysPrograms = null;
                                listener.onResult(null);
                            }
                        }
                    }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        todaysPrograms = null;
                        listener.onResult(null);
                    }
                });

            requestQueue.add(request);
        }
    }

    public interface ProgramListener {
        public void onResult(Program program);
    }

    public interface ProgramsListener {
        public void onResult(ArrayList<Program> programs);
    }

    /**
     * Filled by Gson, which matches field names to JSON keys as written. startTime and endTime are
     * epoch milliseconds, compared directly by recalculate and SortByDate.
     */
    public static class Program {
        Long programId;
        Long channelId;
        String id;
        String title;
        String description;
        String episodeDescription;
        String directedBy;
        Long createdDate;
        Long updatedDate;
        Long startTime;
        Long endTime;
        String programType;
        ProgramDetails program;

        Boolean nudity;
        Boolean adultLanguage;
        String affiliation;
        Boolean animated;
        Boolean blackWhite;
        Boolean closedCaptioned;
        Boolean hd;
        Integer language;
        Boolean live;
        Boolean movie;
        Boolean rerun;
        Boolean sap;
        Boolean stereo;
        Boolean surrounds;
        Float version;
        String versionCode;
        Boolean violence;
        Boolean adultTheme;

        /**
         * Serializes every field, including the nested details, back to JSON.
         */
        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this, Program.class);
        }
    }

    /**
     * The capitalized field names must match the JSON keys exactly for Gson to fill them.
     */
    public static class ProgramDetails {
        String Id;
        Boolean Hidden;
        Boolean Archived;
        String Name;
        String Slug;
        String Description;
        String Category;
        String Publisher;
        String SocialFacebook;
        String SocialTwitter;
        String SocialWeb;
        String Network;
        String ArtworkUrl;
    }

    /**
     * Holds both URL templates and the first day of the configured week.
     */
    public static class Config {
        private String baseUrl;
        private String quebecorUrl;
        private Calendar firstDay;
        private boolean useQuebecor;

        Config(String backendBaseUrl, String quebecorbaseUrl, boolean useQuebecor, String mediaId, int year, int month, int day) {
            this.useQuebecor = useQuebecor;

            // The slash check keeps the join to a single slash: base "api/v1" or "api/v1/" with
            // mediaId "m1" both give "api/v1/m1/date/".
            if(backendBaseUrl.endsWith("/")) {
                this.baseUrl = backendBaseUrl + mediaId + "/date/";
            } else {
                this.baseUrl = backendBaseUrl + "/" + mediaId + "/date/";
            }

            if(quebecorbaseUrl.endsWith("/")) {
                this.quebecorUrl = quebecorbaseUrl + "radio/schedule?from={FROM}&to={TO}";
            } else {
                this.quebecorUrl = quebecorbaseUrl + "/radio/schedule?from={FROM}&to={TO}";
            }

            // month is taken as 1-based and converted to Calendar's 0-based field; the time of day
            // is the moment of construction.
            this.firstDay = Calendar.getInstance();
            this.firstDay.set(Calendar.YEAR, year);
            this.firstDay.set(Calendar.MONTH, month - 1);
            this.firstDay.set(Calendar.DAY_OF_MONTH, day);
        }

        public String getUrl(Calendar calendar) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String urlDateString = sdf.format(calendar.getTime());

            // The same date fills both {FROM} and {TO}, so one day's schedule is requested.
            if(useQuebecor) {
                return quebecorUrl.replace("{FROM}", urlDateString).replace("{TO}", urlDateString);
            } else {
                return baseUrl + urlDateString;
            }
        }

        /**
         * Index 0 returns firstDay itself rather than a copy, so a caller that changes it shifts
         * the base date. Other indexes return a clone moved forward by that many days.
         */
        public Calendar getCalendar(int index) {
            if(index == 0) {
                return firstDay;
            }

            Calendar calendar = (Calendar) firstDay.clone();
            calendar.add(Calendar.DATE, index);
            return calendar;
        }

        public boolean useQuebecor() {
            return useQuebecor;
        }
    }
}
