/*
 * Lists job vacancies fetched from the server and lets the user filter them through a search
 * dialog. onCreateView builds the view and resets the list, maps and loaded flag. onStart fetches
 * the list through loadDetails unless this view has already had a response, and getJSONData turns
 * that response into rows for the RecyclerView. The search button opens a dialog whose job-type
 * spinner is filled by a separate request in loadJobType. Pressing Search stores the keyword,
 * location and job-type id, then reloads. Both requests build their URL in the url field and keep
 * their progress dialog in pd.
 */
package com.melrebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadJSONData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobOpportunitiesFragment extends Fragment implements Callback {
    View view;
    RecyclerView recyclerView;
    TextView tvNodata;
    FloatingActionButton search;
    RecyclerView.Adapter adapter;
    SharedPreferences sp;
    ArrayList<JobVacancyDetail> arrayList;
    String url;
    /**
     * Parameters sent with the vacancy request. It lives as long as the view, and search values
     * merged into it stay there, so later loads repeat the last search.
     */
    HashMap<String, String> parameterMap;
    /**
     * Filled only by the search dialog. While it is empty, the vacancy request goes out without
     * filter parameters.
     */
    HashMap<String, String> searchParameter;
    ProgressDialog pd;
    /**
     * Set once any response has been handled, even one that failed to parse, so a later start of
     * the same view does not refetch. Offline it stays false, and the next start retries.
     */
    boolean loaded = false;
    /**
     * Job-type id to name, rebuilt on each loadJobType call. HashBiMap.put throws when a name is
     * already bound to another id. The catch in the callback absorbs that, and the spinner is left
     * with no items, which the search button turns into job type 0.
     */
    BiMap<Integer, String> bimapJobType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        tvNodata = (TextView) view.findViewById(R.id.tv_no_data_available);
        search = (FloatingActionButton) view.findViewById(R.id.search_job);
        search.setVisibility(View.VISIBLE);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        arrayList = new ArrayList<JobVacancyDetail>();
        // A new view starts with an empty list, so the next start loads it again.
        loaded = false;
        parameterMap = new HashMap<>();
        searchParameter = new HashMap<>();
        tvNodata.setVisibility(View.GONE);
        sp = getActivity().getSharedPreferences(
                getActivity().getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A later start of the same view keeps the list on screen. A new view, or a start after an
        // offline attempt, fetches again.
        if (loaded == false)
            loadDetails();
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchButtonClicked();
            }
        });
    }

    public void searchButtonClicked() {
        // The dialog view is inflated anew on each tap, so its fields start empty and the spinner
        // is filled by a fresh request.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_search_job_vacancy, null);
        final EditText etKeyword = (EditText) dialogView.findViewById(R.id.et_search_keyword);
        final EditText etLocation = (EditText) dialogView.findViewById(R.id.et_search_location);
        final Spinner spJobType = (Spinner) dialogView.findViewById(R.id.sp_job_type);
        // The spinner gets items only once the job-type response has been handled. Until then
        // getSelectedItem returns null.
        loadJobType(spJobType);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton("Search",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Empty fields are stored as empty strings rather than left out, so both
                        // keys are always sent once a search has run.
                        searchParameter.put("Keyword", etKeyword.getText().toString());
                        searchParameter.put("Location", etLocation.getText().toString());
                        Object jobtype = spJobType.getSelectedItem();
                        // The spinner shows names, and the inverse map turns the chosen name back
                        // into its id. The placeholder maps to 0, as does no selection at all when
                        // the job types could not be loaded.
                        searchParameter.put("JobType", jobtype == null ? "0" : bimapJobType.inverse().get(jobtype.toString()).toString());
                        loadDetails();
                    }
                })
                .setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        alert.setCanceledOnTouchOutside(true);
    }

    public void loadJobType(final Spinner spJobType) {
        url = getResources().getString(R.string.base_URL) + getResources().getString(R.string.url_master_job_type);
        if (ConnectionDetector.checkConnection(getActivity())) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
            // A fresh map for each dialog, so types from an earlier load do not linger.
            bimapJobType = HashBiMap.create();
            // The job-type request carries no parameters.
            final HashMap<String, String> hashMap = new HashMap<>();
            new DownloadJSONData(url, hashMap, new Callback() {
                @Override
                public void getData(String key, String value) {

                }

                @Override
                public void getJSONData(String json) {
                    try {
                        JSONObject jsonResult = new JSONObject(json);
                        JSONArray jsonJobType = jsonResult.getJSONArray("jobtypedetails");
                        for (int i = 0; i < jsonJobType.length(); i++) {
                            JSONObject jobTypeObject = jsonJobType.getJSONObject(i);
                            Integer id = jobTypeObject.getInt("id");
                            String name = jobTypeObject.getString("name");
                            bimapJobType.put(id, name);
                        }
                        // The placeholder goes in after the server's entries. If the server also
                        // sent id 0, this put replaces that name with the placeholder.
                        bimapJobType.put(0, "-Select Job Type-");
                        List<String> listJobType = new ArrayList<String>(bimapJobType.values());
                        // Alphabetical order puts the placeholder first, because '-' sorts before
                        // digits and letters. For example, "Full Time", "Contract" and the
                        // placeholder come out as "-Select Job Type-", "Contract", "Full Time".
                        Collections.sort(listJobType);
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listJobType);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spJobType.setAdapter(dataAdapter);
                        // Position 0 after sorting is the placeholder, whose name maps back to id
                        // 0 in the search handler.
                        spJobType.setSelection(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (pd.isShowing() && pd != null) {
                            pd.dismiss();
                        }
                    }

                }
            }).execute();
        }
    }

    public void loadDetails() {
        url = getResources().getString(R.string.base_URL) + getResources().getString(R.string.url_job_vacancy);
        // Offline, no request is made and loaded stays false, so the next start tries again. No
        // dialog is shown here.
        if (ConnectionDetector.checkConnection(getActivity())) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
            // Search values overwrite the same-named keys in parameterMap. Keys from earlier
            // searches are only replaced, never removed.
            if (searchParameter.size() > 0) {
                parameterMap.putAll(searchParameter);
            }
            new DownloadJSONData(url, parameterMap, JobOpportunitiesFragment.this).execute();
        }
    }

    @Override
    public void getData(String key, String value) {

    }

    @Override
    public void getJSONData(String json) {
        JSONObject jsonResult;
        JSONArray jobdetails;
        try {
            jsonResult = new JSONObject(json);
            jobdetails = jsonResult.getJSONArray("jobvacancies");
            // The list is cleared only after the response has parsed and held a "jobvacancies"
            // array. An answer that fails before this point leaves the current rows on screen.
            arrayList.clear();
            // An empty array shows the no-data text, and an adapter over the empty list is still
            // set.
            if (jobdetails.length() > 0) {
                tvNodata.setVisibility(View.GONE);
                for (int i = 0; i < jobdetails.length(); i++) {
                    JSONObject vacancyObject = jobdetails.getJSONObject(i);
                    JobVacancyDetail jobVacancy = new JobVacancyDetail();
                    // Every key read here is required. A missing or mistyped key throws, and the
                    // remaining entries are not read.
                    jobVacancy.setId(vacancyObject.getInt("id"));
                    jobVacancy.setName(vacancyObject.getString("companyname"));
                    jobVacancy.setAddress(vacancyObject.getString("address"));
                    jobVacancy.setLocation(vacancyObject.getString("location"));
                    jobVacancy.setEntryDate(vacancyObject.getString("entrydate"));
                    jobVacancy.setPostedTime(vacancyObject.getString("posteddate"));
                    jobVacancy.setMaxExp(vacancyObject.getString("maxexp"));
                    jobVacancy.setMinExp(vacancyObject.getInt("minexp"));
                    jobVacancy.setNoOfVacancy(vacancyObject.getInt("noofvacancy"));
                    jobVacancy.setPosition(vacancyObject.getString("position"));
                    jobVacancy.setJobType(vacancyObject.getString("jobtypename"));
                    arrayList.add(jobVacancy);
                }
            } else
                tvNodata.setVisibility(View.VISIBLE);
            // Each response builds a new adapter around the same list object instead of notifying
            // the old adapter.
            adapter = new JobVacancyDetailAdapter(arrayList);
            recyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            loaded = true;
        }
    }

    class JobVacancyDetailAdapter extends RecyclerView.Adapter<JobVacancyDetailAdapter.ObjectHolder> {
        private ArrayList<JobVacancyDetail> vacancyList;

        public JobVacancyDetailAdapter(ArrayList<JobVacancyDetail> vacancyList) {
            this.vacancyList = vacancyList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_job_vacancy, parent, false);
            // Below API 21 the card elevation and its maximum are set to zero, so older devices
            // draw the cards flat, without shadows.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                CardView cv = (CardView) itemView;
                cv.setCardElevation(0.0f);
                cv.setMaxCardElevation(0.0f);
            }
            return new ObjectHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {
            // Captured as final so that the click listener opens the vacancy bound at this
            // position. Passing it through putExtra requires JobVacancyDetail to be Serializable
            // or Parcelable.
            final JobVacancyDetail jobVacancy = vacancyList.get(position);
            holder.tvName.setText(jobVacancy.getName());
            holder.tvJobType.setText(jobVacancy.getJobType());
            holder.tvPosition.setText(jobVacancy.getPosition());
            holder.tvSalary.setText(String.valueOf(jobVacancy.getMaxExp()));
            holder.tvLocation.setText(String.valueOf(jobVacancy.getLocation()));
            holder.tvJobID.setText(String.valueOf(jobVacancy.getId()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), JobOpportunityDetailsActivity.class);
                    intent.putExtra("jobdesc", jobVacancy);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_left_out);

                }
            });
        }

        @Override
        public int getItemCount() {
            return vacancyList.size();
        }

        /**
         * Holds one card's text views, looked up once when the card is created rather than on each
         * bind.
         */
        class ObjectHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvJobType;
            TextView tvPosition;
            TextView tvLocation;
            TextView tvSalary;
            TextView tvJobID;

            public ObjectHolder(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tv_companyname);
                tvJobType = (TextView) itemView.findViewById(R.id.tv_job_type);
                tvLocation = (TextView) itemView.findViewById(R.id.tv_location);
                tvPosition = (TextView) itemView.findViewById(R.id.tv_postname);
                tvSalary = (TextView) itemView.findViewById(R.id.tv_salary);
                tvJobID = (TextView) itemView.findViewById(R.id.tv_job_id);
            }

        }
    }

}
