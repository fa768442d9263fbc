/*
 * Shows member events from a server, either upcoming events or past events split into pages.
 * onStart picks the endpoint from isPastEvents and calls loadDetails. loadDetails sends the stored
 * login and a Base64-encoded page number through DownloadJSONData, and its callback refills
 * eventList and hands it to a new EventDetailListAdapter. The loaded flag gates loadDetails: tab
 * switches, page changes and returned activities clear it first, and the callback sets it again in
 * its finally block. On each card, the register button opens a login or registration screen for a
 * result, and the document button goes through askPermission before starting the
 * DownloadDocumentManager service.
 */
package com.melrebex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadDocumentManager;
import com.melrebex.utility.DownloadJSONData;
import com.melrebex.utility.NoInternetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the two tab buttons and the two paging buttons; onClick
 * dispatches on the view id.
 */
public class MemberEventFragment extends Fragment implements View.OnClickListener {
    View view;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * One list object is reused for every load: the callback clears and refills it, and each
     * adapter built in the callback holds this same list.
     */
    ArrayList <EventDetails> eventList;
    /**
     * Request body kept between loads; loadDetails removes the three login keys and adds them back
     * only when a member id is stored, while pageno is overwritten on every request.
     */
    HashMap<String,String> params;
    SharedPreferences sp;
    /**
     * Endpoint used by the next loadDetails call; it is set in onStart and by the two tab buttons.
     */
    String msg,url;
    ProgressDialog pd;
    /**
     * Set by a card's document button just before askPermission, then read again in
     * onRequestPermissionsResult, so the chosen document survives the permission prompt.
     */
    String downloadUrl,fileName;
    String regLink,unregUrl;
    /**
     * Request code passed to requestPermissions and checked in askPermission and
     * onRequestPermissionsResult.
     */
    final int RUNTIME_PERMISSION=200;
    /**
     * loaded is true once a reply has been handled, and loadDetails does nothing while it stays
     * true, so any caller that wants fresh data sets it false first. isPastEvents selects the
     * endpoint, the paging controls and the layout of each card.
     */
    boolean loaded=false,isPastEvents=false;
    Button btnUpcoming,btnPast;
    LinearLayout pagingLayout,blankfocus;
    EditText etPageNo;
    TextView tvTotalPages,tvNoDataMsg,tvNoRegMsg;
    ImageButton ibNext,ibPrev;
    /**
     * Paging state for past events; each past-events reply overwrites both values. totalPages
     * starts at 1, so until the first such reply the only page the search box accepts is 1.
     */
    int pageNo=1,totalPages=1;
    public static String built_url;
    File file;


    /**
     * JSON keys read from each event object in the reply. PARAMETER_PAGENO also names the request
     * parameter and the reply's current page, and PARAMETER_TOTALPAGES the reply's page count.
     */
    final String PARAMETER_EVENTNAME="eventname";
    final String PARAMETER_EVENTSTARTDATE="eventstartdate";
    final String PARAMETER_EVENTTIME="eventtime";
    final String PARAMETER_VENUE="venue";
    final String PARAMETER_FACULTY="faculty";
    final String PARAMETER_REGISTRATIONFEES="registrationfees";
    final String PARAMETER_CPEHOURS="cpehours";
    final String PARAMETER_SHORTDESC="shortdescription";
    final String PARAMETER_EVENTENDDATE="eventenddate";
    final String PARAMETER_REGSTARTDATE="registrationstartdate";
    final String PARAMETER_REGENDDATE="registrationenddate";
    final String PARAMETER_EVENTDESC="eventdescription";
    final String PARAMETER_REGLINK="registerlink";
    final String PARAMETER_DOCUMENT="document";
    final String PARAMETER_PAGENO="pageno";
    final String PARAMETER_TOTALPAGES="totalPageno";
    final String PARAMETER_REGISTERTYPE="registertype";

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MemberEventFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_memberevents, container, false);
        eventList=new ArrayList<>();
        // A new view starts with an empty list, so the next start loads it again.
        loaded=false;
        // Created once per view; loadDetails shows it and the callback's finally block dismisses
        // it.
        pd = new ProgressDialog(getContext());
        // These config preferences hold the stored username, password and memberid. An empty
        // memberid counts as not logged in, both in loadDetails and in the register button.
        sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        tvTotalPages = (TextView) view.findViewById(R.id.tv_totalpage);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        ibNext = (ImageButton) view.findViewById(R.id.btn_nextPage);
        ibPrev = (ImageButton) view.findViewById(R.id.btn_previousPage);
        tvNoDataMsg = (TextView) view.findViewById(R.id.no_event_msg);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        btnPast = (Button) view.findViewById(R.id.btn_pastevents);
        btnUpcoming = (Button) view.findViewById(R.id.btn_upcomingevents);
        pagingLayout = (LinearLayout) view.findViewById(R.id.paging_layout);
        blankfocus=(LinearLayout)view.findViewById(R.id.blankfocus);
        params = new HashMap<>();
        RecyclerView.LayoutManager layoutManager= new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The no-data message stays hidden until a reply arrives with an empty eventDetails array.
        tvNoDataMsg.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A later start keeps the tab that was chosen, with its url and paging.
        url = getString(R.string.base_URL) + getString(isPastEvents ? R.string.url_pastevents : R.string.url_upcomingevents);
        // The paging controls apply only to past events.
        pagingLayout.setVisibility(isPastEvents ? View.VISIBLE : View.GONE);
        (isPastEvents ? btnPast : btnUpcoming).setBackgroundResource(R.drawable.button_grey_border);
        btnPast.setOnClickListener(this);
        btnUpcoming.setOnClickListener(this);
        ibNext.setOnClickListener(this);
        ibPrev.setOnClickListener(this);
        // Focusing the page box clears it, so a new number can be typed, and raises the keyboard.
        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    etPageNo.setText("");
                    showKeyboard(etPageNo);
                }
            }
        });
        // Pressing Enter submits the typed page. Returning false still lets the EditText handle
        // the key itself.
        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_ENTER)){
                    SearchEvent();
                }
                return false;
            }
        });

        getActivity().invalidateOptionsMenu();    //To refresh toolbar menu
        // This does nothing if loaded is still true, so a start that reuses an already loaded view
        // shows the existing list without a new request.
        loadDetails();
    }

    /**
     * Checks the typed page number against the range 1..totalPages. A valid number becomes pageNo
     * and is loaded; anything else puts back the current page and shows a toast. For example, with
     * totalPages 5, typing 7 restores the old page, while typing 3 loads page 3. Focus then moves
     * to blankfocus and the keyboard closes, so the focus listener fires again on the next tap.
     */
    public void SearchEvent(){
        // Cleared up front so that a valid page number always leads to a request.
        loaded=false;
        if(!(etPageNo.getText().toString().equals(""))) {
            int i;
            // Any text that fails to parse ends up as 0, which lies outside the accepted range.
            try {
                i = Integer.parseInt(etPageNo.getText().toString());
            } catch (NumberFormatException e) {
                i = 0;    //Too large for an int, so shown as an invalid page number
            }
            if (i<=totalPages&&i>=1) {
                pageNo=i;
                loadDetails();
            }
            else {
                etPageNo.setText(String.valueOf(pageNo));
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageNo));
        }
        // Moving focus away from etPageNo lets the next tap fire its focus listener again.
        blankfocus.requestFocus();
        hideKeyboard();
    }

    /**
     * Sends one request for the current url and page when loaded is false and a connection is
     * found. With no connection it shows NoInternetDialog and leaves loaded false, so the next
     * trigger tries again. The progress dialog cannot be cancelled and stays up until the
     * callback's finally block runs.
     */
    public void loadDetails() {
        if(loaded==false) {
            if (ConnectionDetector.checkConnection(getContext())) {
                // Clearing the login keys first means a request made after logout does not carry
                // the earlier credentials.
                params.remove("UserName");
                params.remove("Password");
                params.remove("memberid");
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();
                // The login fields are sent only when a member id is stored; otherwise the request
                // goes out without them.
                if (!sp.getString("memberid", "").equals("")) {
                    params.put("UserName", sp.getString("username", ""));
                    params.put("Password", sp.getString("password", ""));
                    params.put("memberid", sp.getString("memberid", ""));
                }
                // The page number is sent Base64-encoded for both tabs, but the callback reads the
                // page fields back only for past events.
                params.put(PARAMETER_PAGENO, encodePageNo(pageNo));
                Callback callback = new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        // The shared list is cleared before parsing, so the new rows replace the
                        // old ones rather than being appended.
                        eventList.clear();
                        try {
                            JSONObject obj = new JSONObject(data);
                            JSONArray eventDetails = obj.getJSONArray("eventDetails");
                            // Only past-event replies are read for pageno and totalPageno. For
                            // example, pageno 2 and totalPageno 7 set the box to "2" and the label
                            // to "/ 7".
                            if(isPastEvents){

                                pageNo=obj.getInt(PARAMETER_PAGENO);
                                totalPages=obj.getInt(PARAMETER_TOTALPAGES);

                                etPageNo.setText(String.valueOf(pageNo));

                                tvTotalPages.setText("/ "+totalPages);
                            }
                            if (eventDetails.length() > 0) {
                                tvNoDataMsg.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < eventDetails.length(); i++) {
                                    JSONObject eventDetailObj = eventDetails.getJSONObject(i);
                                    // Upcoming events use the sixteen-argument constructor, which
                                    // keeps the registration link, register type and msg. Past
                                    // events use the thirteen-argument constructor, which leaves
                                    // those three fields null.
                                    if(!isPastEvents) {
                                        eventList.add(new EventDetails(
                                            eventDetailObj.getString(PARAMETER_EVENTNAME),
                                            eventDetailObj.getString(PARAMETER_EVENTSTARTDATE), eventDetailObj.getString(PARAMETER_EVENTENDDATE),
                                            eventDetailObj.getString(PARAMETER_EVENTTIME), eventDetailObj.getString(PARAMETER_VENUE),
                                            eventDetailObj.getString(PARAMETER_FACULTY), eventDetailObj.getString(PARAMETER_REGISTRATIONFEES),
                                            eventDetailObj.getString(PARAMETER_CPEHOURS), eventDetailObj.getString(PARAMETER_SHORTDESC),
                                            eventDetailObj.getString(PARAMETER_REGSTARTDATE), eventDetailObj.getString(PARAMETER_REGENDDATE),
                                            eventDetailObj.getString(PARAMETER_EVENTDESC), eventDetailObj.getString(PARAMETER_REGLINK),
                                            eventDetailObj.getString(PARAMETER_DOCUMENT),eventDetailObj.getString(PARAMETER_REGISTERTYPE),eventDetailObj.getString("msg")
                                        )
                                    );
                                }
                                else
                                    eventList.add(new EventDetails(
                                            eventDetailObj.getString(PARAMETER_EVENTNAME),
                                            eventDetailObj.getString(PARAMETER_EVENTSTARTDATE), eventDetailObj.getString(PARAMETER_EVENTENDDATE),
                                            eventDetailObj.getString(PARAMETER_EVENTTIME), eventDetailObj.getString(PARAMETER_VENUE),
                                            eventDetailObj.getString(PARAMETER_FACULTY), eventDetailObj.getString(PARAMETER_REGISTRATIONFEES),
                                            eventDetailObj.getString(PARAMETER_CPEHOURS), eventDetailObj.getString(PARAMETER_SHORTDESC),
                                            eventDetailObj.getString(PARAMETER_REGSTARTDATE), eventDetailObj.getString(PARAMETER_REGENDDATE),
                                            eventDetailObj.getString(PARAMETER_EVENTDESC),
                                            eventDetailObj.getString(PARAMETER_DOCUMENT)
                                    ));
                                }
                                // A new adapter is created on every successful load, always over
                                // the same list object.
                                adapter = new EventDetailListAdapter(eventList);
                                recyclerView.setAdapter(adapter);
                            } else {
                                // An empty reply also hides the paging row, which stays hidden
                                // until a tab button or onStart shows it again.
                                recyclerView.setVisibility(View.GONE);
                                pagingLayout.setVisibility(View.GONE);
                                tvNoDataMsg.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // A parse error or a missing key is only printed; the finally block
                            // still dismisses the dialog and marks the load as done.
                            e.printStackTrace();
                        }
                        finally {
                            if(pd.isShowing())
                                pd.dismiss();
                            // Set even after a failure, so a bad reply is not requested again
                            // until something clears the flag.
                            loaded=true;
                        }
                    }

                    //No data needed in this fragment
                    @Override
                    public void getData(String data, String fileName) {

                    }
                };
                // The request runs through DownloadJSONData's execute, and the callback above
                // receives the raw reply.
                new DownloadJSONData(url, params, callback).execute();
            } else {
                new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Switching to upcoming events gives the list fresh match-parent params with zero
            // margins, which removes the bottom margin the past tab adds. pageNo is kept, so
            // returning to past events asks for the page last shown.
            case R.id.btn_upcomingevents:
                url=getString(R.string.base_URL)+getString(R.string.url_upcomingevents);
                pagingLayout.setVisibility(View.GONE);
                btnUpcoming.setBackgroundResource(R.drawable.button_grey_border);
                btnPast.setBackgroundResource(R.drawable.button_border);
                LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                param.setMargins(0,0,0,0);
                recyclerView.setLayoutParams(param);
                isPastEvents=false;
                loaded=false;
                loadDetails();
                break;

            case R.id.btn_pastevents:
                url=getString(R.string.base_URL)+getString(R.string.url_pastevents);
                pagingLayout.setVisibility(View.VISIBLE);
                btnPast.setBackgroundResource(R.drawable.button_grey_border);
                btnUpcoming.setBackgroundResource(R.drawable.button_border);
                // The past tab reuses the list's existing params and sets a bottom margin of 40
                // pixels.
                LinearLayout.MarginLayoutParams layoutParams=(LinearLayout.MarginLayoutParams)recyclerView.getLayoutParams();
                layoutParams.setMargins(0,0,0,40);
                recyclerView.setLayoutParams(layoutParams);
                isPastEvents=true;
                loaded=false;
                loadDetails();
                break;
            // Next stops at totalPages; on page 5 of 5 nothing happens. Focus moves to blankfocus
            // so the page box does not stay focused.
            case R.id.btn_nextPage:
                loaded=false;
                if(pageNo!=totalPages){
                    pageNo++;
                    loadDetails();
                    blankfocus.requestFocus();
                }
                break;
            // Previous stops at page 1; on page 1 nothing happens.
            case R.id.btn_previousPage:
                loaded=false;
                if(pageNo>1){
                    pageNo--;
                    loadDetails();
                    blankfocus.requestFocus();
                }
                break;
        }
    }

    /**
     * Any returned activity reloads the list, which picks up a new login or registration state.
     * For request 1, the login screen, a result of 201 also refreshes the toolbar menu, clears
     * loaded and calls loadDetails once more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MEMBER EVENT","RESULT");
        loaded=false;
        loadDetails();
        if(requestCode == 1) {
            Log.d("MEMBER EVENT","1");
            if(resultCode == 201){
                Log.d("MEMBER EVENT","200");
                getActivity().invalidateOptionsMenu(); //refresh toolbar menu
                loaded=false;
                loadDetails();
            }
        }
    }

    /*EVENT DETAILS CLASS*/
    private class EventDetails{
        /**
         * Holds one event's strings as read from the reply. Fields that a shorter constructor does
         * not take stay null.
         */
        String eventName,eventStartDate,eventEndDate,eventTime,venue,faculty,regFees,cpeHours,shortDesc,regStartDate,regEndDate,eventDesc,regLink,document,registerType,msg;
        /**
         * Used for upcoming events: takes every field, including the register type and the closing
         * message.
         */
        public EventDetails( String eventName, String eventStartDate, String eventEndDate, String eventTime, String venue, String faculty, String regFees, String cpeHours, String shortDesc, String regStartDate, String regEndDate, String eventDesc, String regLink,String document,String registerType,String msg) {
            this.eventName = eventName;
            this.eventStartDate=eventStartDate;
            this.eventEndDate = eventEndDate;
            this.eventTime = eventTime;
            this.venue = venue;
            this.faculty = faculty;
            this.regFees = regFees;
            this.cpeHours = cpeHours;
            this.shortDesc = shortDesc;
            this.regStartDate = regStartDate;
            this.regEndDate = regEndDate;
            this.eventDesc = eventDesc;
            this.regLink=regLink;
            this.document=document;
            this.registerType=registerType;
            this.msg=msg;
        }
        /**
         * Takes the same fields as the full constructor except msg.
         */
        public EventDetails( String eventName, String eventStartDate, String eventEndDate, String eventTime, String venue, String faculty, String regFees, String cpeHours, String shortDesc, String regStartDate, String regEndDate, String eventDesc, String regLink,String document,String registerType) {
            this.eventName = eventName;
            this.eventStartDate=eventStartDate;
            this.eventEndDate = eventEndDate;
            this.eventTime = eventTime;
            this.venue = venue;
            this.faculty = faculty;
            this.regFees = regFees;
            this.cpeHours = cpeHours;
            this.shortDesc = shortDesc;
            this.regStartDate = regStartDate;
            this.regEndDate = regEndDate;
            this.eventDesc = eventDesc;
            this.regLink=regLink;
            this.document=document;
            this.registerType=registerType;
        }
        /**
         * Used for past events: no registration link, register type or msg.
         */
        public EventDetails(String eventName, String eventStartDate, String eventEndDate, String eventTime, String venue, String faculty, String regFees, String cpeHours, String shortDesc, String regStartDate, String regEndDate, String eventDesc,String document) {
            this.eventName = eventName;
            this.eventStartDate=eventStartDate;
            this.eventEndDate = eventEndDate;
            this.eventTime = eventTime;
            this.venue = venue;
            this.faculty = faculty;
            this.regFees = regFees;
            this.cpeHours = cpeHours;
            this.shortDesc = shortDesc;
            this.regStartDate = regStartDate;
            this.regEndDate = regEndDate;
            this.eventDesc = eventDesc;
            this.document=document;
        }

        public String getMsg() {
            return msg;
        }

        /**
         * Read by the adapter only for upcoming events; it is null for rows built with the
         * past-events constructor.
         */
        public String getRegisterType() {
            return registerType;
        }

        public String getEventName() {
            return eventName;
        }

        public String getEventStartDate() {
            return eventStartDate;
        }

        public String getEventEndDate() {
            return eventEndDate;
        }

        public String getEventTime() {
            return eventTime;
        }

        public String getVenue() {
            return venue;
        }

        public String getFaculty() {
            return faculty;
        }

        public String getRegFees() {
            return regFees;
        }

        public String getCpeHours() {
            return cpeHours;
        }

        public String getShortDesc() {
            return shortDesc;
        }

        public String getRegStartDate() {
            return regStartDate;
        }

        public String getRegEndDate() {
            return regEndDate;
        }

        public String getEventDesc() {
            return eventDesc;
        }

        public String getRegLink() {
            return regLink;
        }

        public String getDocument() {
            return document;
        }

    }

    /*EVENT DETAIL LIST ADAPTER*/
    class EventDetailListAdapter extends RecyclerView.Adapter<EventDetailListAdapter.ObjectHolder>{

        /**
         * This is the same list object the fragment clears and refills on each load.
         */
        private ArrayList <EventDetails> eventDetailsList;

        //Constructor
        public EventDetailListAdapter(ArrayList <EventDetails> eventDetailsList) {
            this.eventDetailsList=eventDetailsList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_member_events, parent, false);
            // Below API 21 the card's elevation and maximum elevation are set to zero.
            if (Build.VERSION.SDK_INT < 21) {
                CardView cardView = (CardView) view;
                cardView.setCardElevation(0f);
                cardView.setMaxCardElevation(0f);
            }
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {
            // Declared final so the click listeners below can read this row's event.
            final EventDetails eventDetails = eventDetailsList.get(position);

            String endDate= eventDetails.getEventEndDate();
            String eventStartDate= eventDetails.getEventStartDate();

            String regEndDate=eventDetails.getRegEndDate();
            String regStartDate=eventDetails.getRegStartDate();

            // Only the registration dates go through FormatDate; the event dates are shown as
            // received.
            String formattedRegStartDate=FormatDate.formatToDisplayDate(getContext(),regStartDate);
            String formattedRegEndDate=FormatDate.formatToDisplayDate(getContext(),regEndDate);

            //Setting the details
            if(endDate.equals("")){
                // An empty end date shows just the start date; otherwise the text reads "start To
                // end".
                holder.tvDayAndDate.setText(eventStartDate);
            }else{
                holder.tvDayAndDate.setText(eventStartDate+" To "+endDate);
            }
            holder.tvEventName.setText(eventDetails.getEventName());
            holder.tvTopic.setText(eventDetails.getShortDesc());
            holder.tvTime.setText(eventDetails.getEventTime());
            holder.tvVenue.setText(eventDetails.getVenue());
            holder.tvFaculty.setText(eventDetails.getFaculty());
            holder.tvCpeHours.setText(eventDetails.getCpeHours());
            holder.tvRegDate.setText(formattedRegStartDate+" To "+formattedRegEndDate);
            holder.tvRegFees.setText(eventDetails.getRegFees());
            // Past events always hide the register button and show the no-registration text. For
            // upcoming events, registerType picks the control: both "Close-" values hide the
            // button and show the event's msg, "Register" shows a Register button, and any other
            // value shows Unregister.
            if(isPastEvents) {
                holder.btnReg.setVisibility(View.GONE);
                holder.tvNoRegMsg.setVisibility(View.VISIBLE);
            }
            else{
                holder.btnReg.setVisibility(View.VISIBLE);
                holder.tvNoRegMsg.setVisibility(View.GONE);
                // The regLink field keeps the link of the last bound row; the button listener
                // below reads the link from its own event instead.
                regLink=eventDetails.getRegLink();
                String registerType=eventDetails.getRegisterType();
                if(registerType.equals("Close-Registeration")){
                    holder.btnReg.setVisibility(View.GONE);
                    holder.tvRegClosed.setVisibility(View.VISIBLE);
                    holder.tvRegClosed.setText(eventDetails.getMsg());
                }else if(registerType.equals("Close-Unregisteration")){
                    holder.btnReg.setVisibility(View.GONE);
                    holder.tvRegClosed.setVisibility(View.VISIBLE);
                    holder.tvRegClosed.setText(eventDetails.getMsg());
                }
                else if(registerType.equals("Register")){
                    // The closed text is hidden explicitly here because a recycled holder may
                    // still show it from an earlier row.
                    holder.tvRegClosed.setVisibility(View.GONE);
                    holder.btnReg.setVisibility(View.VISIBLE);
                    holder.btnReg.setText("Register");
                }
                else {
                    holder.btnReg.setVisibility(View.VISIBLE);
                    holder.tvRegClosed.setVisibility(View.GONE);
                    holder.btnReg.setText("Unregister");
                }
            }

            //To register for event
            holder.btnReg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a stored member id, the login screen opens with the eventreg and
                    // reglink extras under request 1; otherwise the registration screen opens
                    // under request 2. Both come back to onActivityResult, which reloads the list.
                    String memberId=sp.getString("memberid","");
                    if(memberId.equals("")||memberId.isEmpty()){    //If not logged in
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("eventreg",true);
                        intent.putExtra("reglink",eventDetails.getRegLink());
                        startActivityForResult(intent, 1);
                        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    }else{
                        Intent intent = new Intent(getActivity(), EventRegistrationActivity.class);
                        intent.putExtra("reglink",eventDetails.getRegLink());
                        startActivityForResult(intent, 2);
                        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    }
                }
            });

            holder.ibDownloadDoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty document string shows a toast. Otherwise the URL and its last path
                    // segment are saved to fields before askPermission; for example, a URL ending
                    // in "/files/agenda.pdf" gives fileName "agenda.pdf".
                    if(!eventDetails.getDocument().equals("")) {
                        downloadUrl = eventDetails.getDocument();
                        Log.d("DOWNLOAD URL->", downloadUrl);
                        String[] sArrSlash = downloadUrl.split("/");
                        fileName = sArrSlash[sArrSlash.length - 1];
                        Log.d("NAME", sArrSlash[sArrSlash.length - 1]);
                        askPermission(RUNTIME_PERMISSION);
                    }
                    else{
                        Toast.makeText(getContext(),"Document is not available!",Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return eventDetailsList.size();
        }


        /*EVENT DETAIL LIST ADAPTER HOLDER*/
        class ObjectHolder extends RecyclerView.ViewHolder{
            /**
             * References to the card's views, looked up once per holder and reused each time the
             * holder is bound to a new row.
             */
            TextView tvEventName,tvTopic,tvDayAndDate,tvTime,tvVenue,tvFaculty,tvCpeHours,tvRegDate,tvRegFees,tvDesc,tvRegClosed,tvNoRegMsg;
            Button btnReg;
            ImageButton ibDownloadDoc;
            public ObjectHolder(View itemView) {
                super(itemView);
                tvEventName=(TextView)itemView.findViewById(R.id.tv_upcomingevent_eventname);
                tvTopic=(TextView)itemView.findViewById(R.id.tv_upcomingevent_topic);
                tvDayAndDate=(TextView)itemView.findViewById(R.id.tv_upcomingevent_dateandday);
                tvTime=(TextView)itemView.findViewById(R.id.tv_upcomingevent_time);
                tvVenue=(TextView)itemView.findViewById(R.id.tv_upcomingevent_venue);
                tvFaculty=(TextView)itemView.findViewById(R.id.tv_upcomingevent_faculty);
                tvCpeHours=(TextView)itemView.findViewById(R.id.tv_upcomingevent_cpehours);
                tvRegDate=(TextView)itemView.findViewById(R.id.tv_upcomingevent_regdate);
                tvRegFees=(TextView)itemView.findViewById(R.id.tv_upcomingevent_regfees);
                tvRegClosed=(TextView)itemView.findViewById(R.id.tv_no_reg_close);
                tvNoRegMsg=(TextView)itemView.findViewById(R.id.tv_no_reg_msg);
                btnReg=(Button)itemView.findViewById(R.id.btn_upcomingevent_register);
                ibDownloadDoc=(ImageButton) itemView.findViewById(R.id.ib_download_doc);
            }
        }
    }

    /**
     * Encodes the page number as Base64 of its UTF-8 decimal text. For example, 12 becomes "12",
     * then "MTI=" followed by a line break, because Base64.DEFAULT appends one. If encoding
     * throws, the plain string "0" is returned instead.
     */
    public String encodePageNo(int pageNo){
        String encodePageNo="0";
        String pageno=String.valueOf(pageNo);
        Log.d("PAGENO",pageno);
        try {
            byte[] encodeNo = pageno.getBytes("UTF-8");
            encodePageNo = Base64.encodeToString(encodeNo, Base64.DEFAULT);
        }catch (Exception e){
            e.printStackTrace();
        }
        return encodePageNo;
    }

    /************************** Document Download ************************/
    public void askPermission(int code){
        // If write-storage permission is already granted, starts DownloadDocumentManager with the
        // url, an empty parameter map and the file name. Otherwise it requests the permission
        // under the given code, and onRequestPermissionsResult starts the same download if the
        // permission is granted.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION","DOWNLOADING DOC");
            if(code==RUNTIME_PERMISSION) {
                HashMap<String, String> params = new HashMap<>();
                Intent intent = new Intent(getContext(), DownloadDocumentManager.class);
                intent.putExtra("url", downloadUrl);
                intent.putExtra("parameters", params);
                intent.putExtra("filename", fileName);
                getContext().startService(intent);
            }
        }
        else{
            Log.d("PERMISSION","REQUEST PERMISSION");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only RUNTIME_PERMISSION is handled. A granted first result starts the download with the
        // downloadUrl and fileName saved before the prompt; a denial is only logged.
        switch (requestCode){
            case RUNTIME_PERMISSION:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Log.d("AFTER PERMISSION","PERMISSION GRANTED");
                    HashMap<String, String> params = new HashMap<>();
                    Intent intent = new Intent(getContext(), DownloadDocumentManager.class);
                    intent.putExtra("url", downloadUrl);
                    intent.putExtra("parameters", params);
                    intent.putExtra("filename", fileName);
                    getContext().startService(intent);
                }
                else
                    Log.d("AFTER PERMISSION","Permission Denied");
                break;
        }
    }

    /**
     * Uses etPageNo's window token, which is the field whose typing opened the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline, for
     * example when a hardware keyboard is attached.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
