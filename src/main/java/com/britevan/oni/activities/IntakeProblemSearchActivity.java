/*
 * Runs a keyword search for problems and keeps a working selection. search sends the keyword
 * through the presenter, and onCurrentProblemResponse refills searchList in place. toggle adds or
 * removes the tapped result in currentList by id. The adapter is given both lists and is notified
 * after each change, so its ticks follow currentList. Done hands back currentList, including any
 * entries that came in with the intent.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.adapters.ProblemListAdapter;
import com.britevan.oni.models.ICDCode;
import com.britevan.oni.presenters.InTakeFormPresenter;
import com.britevan.oni.views.InTakeFormView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches problems by a word. Ticking a result adds it to the current problems received as
 * "icdList" (unticking takes it out again); Done returns that list as "current_problem".
 */
public class IntakeProblemSearchActivity extends BaseActivity implements InTakeFormView {
    private InTakeFormPresenter inTakeFormPresenter;
    private EditText edtSearch;
    private ListView listProblems;
    private TextView textEmpty;
    private ProblemListAdapter adapter;
    /**
     * Results of the latest search; cleared and refilled, never replaced, so the adapter keeps the
     * same list object.
     */
    private ArrayList<ICDCode> searchList = new ArrayList<>();
    private ArrayList<ICDCode> currentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intake_problem_search);
        setToolBar(getString(R.string.intake_search_problems));
        inTakeFormPresenter = new InTakeFormPresenter(this);
        // A missing extra gives null, which becomes an empty selection so toggle and Done can use
        // it.
        currentList = getIntent().getParcelableArrayListExtra("icdList");
        if (currentList == null) {
            currentList = new ArrayList<>();
        }
        edtSearch = findViewById(R.id.edtSearch);
        listProblems = findViewById(R.id.listProblems);
        textEmpty = findViewById(R.id.text_empty);
        findViewById(R.id.btnSearch).setOnClickListener(view -> search());
        findViewById(R.id.btnDone).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("current_problem", currentList);
            setResult(RESULT_OK, intent);
            finish();
        });
        adapter = new ProblemListAdapter(this, false, searchList, currentList, new ProblemListAdapter.ClickListener() {
            @Override
            public void onProblemItemTapped(int position, boolean isChecked) {
                // A tap on the row and a tap on its check box both toggle the same entry.
                toggle(position);
            }

            @Override
            public void onCheckButtonTapped(int position, boolean isChecked) {
                toggle(position);
            }

            // Favourite and delete buttons do nothing on this screen.
            @Override
            public void onFavouriteButtonTapped(int position) {
            }

            @Override
            public void onDeleteButtonTapped(int position) {
            }
        });
        listProblems.setAdapter(adapter);
    }

    private void search() {
        String keyword = edtSearch.getText().toString().trim();
        // Input that is empty after trimming shows a hint and sends no request.
        if (keyword.isEmpty()) {
            showToast(getString(R.string.intake_type_keyword));
            return;
        }
        // The loading dialog stays until onCurrentProblemResponse or showError hides it.
        showLoading(this, getString(R.string.msg_please_wait));
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        inTakeFormPresenter.searchCurrentProblem(params);
    }

    private void toggle(int position) {
        ICDCode icdCode = searchList.get(position);
        // Entries are matched by id, not by object, so a result equal to an entry that came in is
        // still found; only the first match is removed.
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId().contentEquals(icdCode.getId())) {
                currentList.remove(i);
                adapter.notifyDataSetChanged();
                return;
            }
        }
        // No match means the entry is new: it is marked selected and appended, e.g. a selection of
        // [A] with C tapped becomes [A, C].
        icdCode.setIsSelected(true);
        currentList.add(icdCode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCurrentProblemResponse(ArrayList<ICDCode> icdArrayList) {
        hideLoading();
        searchList.clear();
        // A null reply leaves an empty result list and shows the empty message.
        if (icdArrayList != null) {
            searchList.addAll(icdArrayList);
        }
        adapter.notifyDataSetChanged();
        textEmpty.setVisibility(searchList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError(String errorMessage) {
        hideLoading();
        showToast(errorMessage);
    }
}
