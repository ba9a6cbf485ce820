/*
 * Runs a three-step join flow for one tournament: the user picks an open slot from a grid built
 * from the server's slot data, enters an in-game name, then reviews a cost breakdown and confirms.
 * The current step lives in currentStep, and every move goes through goToStep, which swaps the
 * visible panel, fills that step's summary text and calls renderStepUI to redraw the indicator and
 * buttons. The chosen slot is held in selectedTeamNo, selectedSlotNumber, selectedSlotLabel and
 * selectedChipView, which onChipSelected sets and resetSelectionAndGoBackToSlots clears.
 * attemptJoin sends the single POST; on success it stores the new balances from the reply and
 * opens the match room, and a failure message mentioning "taken" reloads the grid and returns to
 * slot selection.
 */
package com.bravomex.snbattlezone;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.classes.UnityAdManager;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Step-wizard UI: Step 1 (slots) -> Step 2 (in-game name) -> Step 3 (receipt + confirm).
// Navigation never lets the user reach Step 3 without a real slot + a non-empty IGN.
//   GET  get_match_slots.php        (slot grid data)
//   POST join_tournament.php        (single confirm call)
public class JoinMatchActivity extends AppCompatActivity {

    /**
     * Steps are numbered 1 to 3 in order, so renderStepUI can use >= to light every step up to the
     * current one, and Back can simply subtract one.
     */
    private static final int STEP_SLOT = 1, STEP_NAME = 2, STEP_RECEIPT = 3;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    /**
     * Built once in onCreate and reused. It is not cancelable, so the user cannot dismiss it while
     * the join request is in flight.
     */
    private Dialog loadingDialog;

    /**
     * Changed only in goToStep, which ignores any target outside 1 to 3.
     */
    private int currentStep = STEP_SLOT;
    /**
     * Stays -1 when the launching intent has no tournament_id, and that value is then sent to both
     * endpoints unchanged.
     */
    private int tournamentId;
    private String tournamentTitle;
    /**
     * Defaults to 0 when the intent lacks entry_fee. With a fee of 0 and a non-negative diamond
     * balance, both "used" rows on the receipt are hidden.
     */
    private double entryFee;

    /**
     * -1 means no slot has been picked; onNextPressed, renderStepUI and attemptJoin all test
     * selectedTeamNo against -1. In a solo grid the slot number is always 1.
     */
    private int selectedTeamNo = -1, selectedSlotNumber = -1;
    // False once the server reports the user can't take any more slots in this match.
    private boolean canJoinMore = true;
    
    /**
     * Readable slot text such as "Slot 4" or "Team 2 • P3". It is shown on the Step 2 chip and on
     * the receipt.
     */
    private String selectedSlotLabel = "";
    /**
     * The chip currently drawn as selected, kept so that the next pick can repaint it in the
     * available style.
     */
    private TextView selectedChipView = null;
    /**
     * Each key is "team_slot"; for example, team 3 player 2 is "3_2". The set is rebuilt from the
     * server reply on every slot load.
     */
    private final Set<String> occupiedSet = new HashSet<>();

    // Step containers & indicator views
    private View stepPanelSlots, stepPanelName, stepPanelReceipt;
    private View stepDot1, stepDot2, stepDot3, stepLine1, stepLine2;
    private TextView stepDot1Text, stepDot2Text, stepDot3Text, tvStepLabel;
    private TextView tvMatchTypeLabel, tvConfirmedSlotChip, tvDiamondsBalance;
    private TextView tvWalletBalanceStep3, tvReceiptSlot, tvReceiptName, tvReceiptAmount;
    private View rowDiamondsUsed, rowWalletUsed;
    private TextView tvDiamondsUsedAmount, tvWalletUsedAmount;

    private TextInputEditText etInGameName;
    private MaterialButton btnStepBack, btnStepNext;
    private LinearLayout slotsContainer;
    private ProgressBar slotLoadingIndicator;

    /**
     * Reads the tournament extras, binds the views and wires Back and Next, then starts the
     * asynchronous slot load. renderStepUI runs at once, so Step 1 shows its disabled "select a
     * slot" prompt while the grid is still loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_match);

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        tournamentId = getIntent().getIntExtra("tournament_id", -1);
        tournamentTitle = getIntent().getStringExtra("tournament_title");
        entryFee = getIntent().getDoubleExtra("entry_fee", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> handleToolbarBack());

        stepPanelSlots = findViewById(R.id.stepPanelSlots);
        stepPanelName = findViewById(R.id.stepPanelName);
        stepPanelReceipt = findViewById(R.id.stepPanelReceipt);
        stepDot1 = findViewById(R.id.stepDot1);
        stepDot2 = findViewById(R.id.stepDot2);
        stepDot3 = findViewById(R.id.stepDot3);
        stepDot1Text = findViewById(R.id.stepDot1Text);
        stepDot2Text = findViewById(R.id.stepDot2Text);
        stepDot3Text = findViewById(R.id.stepDot3Text);
        stepLine1 = findViewById(R.id.stepLine1);
        stepLine2 = findViewById(R.id.stepLine2);
        tvStepLabel = findViewById(R.id.tvStepLabel);

        tvMatchTypeLabel = findViewById(R.id.tvMatchTypeLabel);
        tvConfirmedSlotChip = findViewById(R.id.tvConfirmedSlotChip);
        tvDiamondsBalance = findViewById(R.id.tvDiamondsBalance);
        tvWalletBalanceStep3 = findViewById(R.id.tvWalletBalanceStep3);
        tvReceiptSlot = findViewById(R.id.tvReceiptSlot);
        tvReceiptName = findViewById(R.id.tvReceiptName);
        tvReceiptAmount = findViewById(R.id.tvReceiptAmount);
        
        rowDiamondsUsed = findViewById(R.id.rowDiamondsUsed);
        rowWalletUsed = findViewById(R.id.rowWalletUsed);
        tvDiamondsUsedAmount = findViewById(R.id.tvDiamondsUsedAmount);
        tvWalletUsedAmount = findViewById(R.id.tvWalletUsedAmount);

        etInGameName = findViewById(R.id.etInGameName);
        btnStepBack = findViewById(R.id.btnStepBack);
        btnStepNext = findViewById(R.id.btnStepNext);
        slotsContainer = findViewById(R.id.slotsContainer);
        slotLoadingIndicator = findViewById(R.id.slotLoadingIndicator);

        // On Step 1 this would pass 0, which goToStep ignores; the button is hidden on that step
        // in any case.
        btnStepBack.setOnClickListener(v -> goToStep(currentStep - 1));
        btnStepNext.setOnClickListener(v -> onNextPressed());

        buildLoadingDialog();
        loadSlotMap();
        renderStepUI();
    }

    /**
     * Only prepares the dialog; showLoadingDialog shows and hides it.
     */
    private void buildLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_joining_loader);
        loadingDialog.setCancelable(false);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B3000000")));
        }
    }

    /**
     * The toolbar arrow closes the screen only from Step 1. From a later step it goes back one
     * step and keeps the chosen slot and the typed name.
     */
    private void handleToolbarBack() {
        if (currentStep == STEP_SLOT) finish();
        else goToStep(currentStep - 1);
    }

    /**
     * Each step checks its own input before advancing. Step 1 needs a chip, and Step 2 needs a
     * name that is not blank after trimming, so "   " is refused. Step 3 hands off to attemptJoin.
     */
    private void onNextPressed() {
        if (currentStep == STEP_SLOT) {
            if (selectedTeamNo == -1) {
                Toast.makeText(this, "Please select a slot first", Toast.LENGTH_SHORT).show();
                return;
            }
            goToStep(STEP_NAME);
        } else if (currentStep == STEP_NAME) {
            String name = etInGameName.getText() != null ? etInGameName.getText().toString().trim() : "";
            if (name.isEmpty()) {
                etInGameName.setError("Enter your in-game username");
                return;
            }
            goToStep(STEP_RECEIPT);
        } else if (currentStep == STEP_RECEIPT) {
            attemptJoin();
        }
    }

    /**
     * Moving forward to Step 2 or Step 3 copies the current slot and name into that step's views,
     * so the receipt reflects what was entered just before it opened. Moving backward only swaps
     * the panels and leaves the selection and the name as they were.
     */
    private void goToStep(int target) {
        if (target < STEP_SLOT || target > STEP_RECEIPT) return;
        currentStep = target;

        stepPanelSlots.setVisibility(target == STEP_SLOT ? View.VISIBLE : View.GONE);
        stepPanelName.setVisibility(target == STEP_NAME ? View.VISIBLE : View.GONE);
        stepPanelReceipt.setVisibility(target == STEP_RECEIPT ? View.VISIBLE : View.GONE);

        if (target == STEP_NAME) {
            tvConfirmedSlotChip.setText(selectedSlotLabel);
        }
        if (target == STEP_RECEIPT) {
            // The name is trimmed the same way as in onNextPressed, so the receipt shows exactly
            // the text that attemptJoin will send.
            String nameVal = etInGameName.getText() != null ? etInGameName.getText().toString().trim() : "";
            tvReceiptSlot.setText(selectedSlotLabel);
            tvReceiptName.setText(nameVal);
            bindReceiptBreakdown();
        }
        renderStepUI();
    }

    /**
     * Diamonds are spent first and the wallet covers the rest. With 30 diamonds and a fee of 50,
     * diamondsUsed is 30 and walletUsed is 20. With 80 diamonds, diamondsUsed is 50, walletUsed is
     * 0, and the wallet row is hidden.
     */
    private void bindReceiptBreakdown() {
        double d = sessionManager.getDiamonds();
        double w = sessionManager.getWalletBalance();
        // "0.##" shows at most two decimals and drops trailing zeros, so 50.0 prints as "50" and
        // 12.50 as "12.5".
        DecimalFormat df = new DecimalFormat("0.##");

        tvDiamondsBalance.setText(df.format(d));
        tvWalletBalanceStep3.setText("₹" + df.format(w));

        double diamondsUsed = Math.min(d, entryFee);
        // Rounding to hundredths keeps subtraction noise out of the label. For example, a fee of
        // 50.5 with 10.333 diamonds leaves 40.167, which becomes 40.17.
        double walletUsed = Math.round((entryFee - diamondsUsed) * 100.0) / 100.0;

        if (diamondsUsed > 0) {
            rowDiamondsUsed.setVisibility(View.VISIBLE);
            tvDiamondsUsedAmount.setText("₹" + df.format(diamondsUsed));
        } else {
            rowDiamondsUsed.setVisibility(View.GONE);
        }

        if (walletUsed > 0) {
            rowWalletUsed.setVisibility(View.VISIBLE);
            tvWalletUsedAmount.setText("₹" + df.format(walletUsed));
        } else {
            rowWalletUsed.setVisibility(View.GONE);
        }

        tvReceiptAmount.setText("₹" + df.format(entryFee));
    }

    /**
     * Redraws the indicator and the Next button from currentStep, selectedTeamNo and canJoinMore
     * alone, so it can be called again after any of them changes.
     */
    private void renderStepUI() {
        // Indicator dots
        stepDot1.setBackgroundResource(currentStep >= STEP_SLOT ? R.drawable.bg_step_number_active : R.drawable.bg_step_number_inactive);
        stepDot2.setBackgroundResource(currentStep >= STEP_NAME ? R.drawable.bg_step_number_active : R.drawable.bg_step_number_inactive);
        stepDot3.setBackgroundResource(currentStep >= STEP_RECEIPT ? R.drawable.bg_step_number_active : R.drawable.bg_step_number_inactive);
        stepDot1Text.setTextColor(ContextCompat.getColor(this, currentStep >= STEP_SLOT ? R.color.white : R.color.text_secondary));
        stepDot2Text.setTextColor(ContextCompat.getColor(this, currentStep >= STEP_NAME ? R.color.white : R.color.text_secondary));
        stepDot3Text.setTextColor(ContextCompat.getColor(this, currentStep >= STEP_RECEIPT ? R.color.white : R.color.text_secondary));
        stepLine1.setBackgroundColor(ContextCompat.getColor(this, currentStep >= STEP_NAME ? R.color.primary : R.color.divider));
        stepLine2.setBackgroundColor(ContextCompat.getColor(this, currentStep >= STEP_RECEIPT ? R.color.primary : R.color.divider));

        btnStepBack.setVisibility(currentStep == STEP_SLOT ? View.GONE : View.VISIBLE);

        if (currentStep == STEP_SLOT) {
            tvStepLabel.setText("STEP 1 OF 3 — SELECT YOUR SLOT");
            // A reached quota takes priority: Next stays disabled even if a chip was chosen
            // earlier.
            if (!canJoinMore) {
                btnStepNext.setText("SLOT LIMIT REACHED");
                btnStepNext.setEnabled(false);
            } else {
                btnStepNext.setText(selectedTeamNo == -1 ? "SELECT A SLOT TO CONTINUE" : "CONTINUE");
                btnStepNext.setEnabled(selectedTeamNo != -1);
            }
        } else if (currentStep == STEP_NAME) {
            tvStepLabel.setText("STEP 2 OF 3 — YOUR IN-GAME NAME");
            btnStepNext.setText("CONTINUE");
            btnStepNext.setEnabled(true);
        } else {
            tvStepLabel.setText("STEP 3 OF 3 — CONFIRM & PAY");
            btnStepNext.setText("PAY & JOIN");
            btnStepNext.setEnabled(true);
        }
    }

    /**
     * Hides the grid behind a spinner until the reply arrives. The _ts timestamp makes every
     * request URL different, and setShouldCache(false) keeps Volley from storing the reply, so
     * each load shows current occupancy. On a network error only the spinner is hidden, and the
     * container stays gone.
     */
    private void loadSlotMap() {
        slotLoadingIndicator.setVisibility(View.VISIBLE);
        slotsContainer.setVisibility(View.GONE);

        String url = ApiConfig.GET_MATCH_SLOTS_URL
                + "?tournament_id=" + tournamentId
                + "&user_id=" + sessionManager.getUserId()
                + "&remember_token=" + sessionManager.getToken()
                + "&_ts=" + System.currentTimeMillis();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    slotLoadingIndicator.setVisibility(View.GONE);
                    slotsContainer.setVisibility(View.VISIBLE);
                    try {
                        // A field missing inside renderSlotGrid throws JSONException here too,
                        // which produces the "Failed to load slots" toast.
                        if (response.getBoolean("success")) {
                            renderSlotGrid(response.getJSONObject("data"));
                        } else {
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Failed to load slots", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    slotLoadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(this, "Failed to load slot map", Toast.LENGTH_SHORT).show();
                });
        req.setShouldCache(false);
        requestQueue.add(req);
    }

    /**
     * match_type, team_size, total_teams and occupied are required, because getString, getInt and
     * getJSONArray throw when a field is absent. The two quota fields use opt calls and are
     * optional.
     */
    private void renderSlotGrid(JSONObject data) throws JSONException {
        String matchType = data.getString("match_type");
        int teamSize = data.getInt("team_size");
        int totalTeams = data.getInt("total_teams");
        // Missing fields fall back to "no restriction" rather than locking the user out.
        canJoinMore = data.optBoolean("user_can_join_more", true);
        int userSlotsUsed = data.optInt("user_slots_used", 0);

        tvMatchTypeLabel.setText(matchType);

        // Cleared before refilling, so slots freed since the previous load become selectable
        // again.
        occupiedSet.clear();
        JSONArray occupied = data.getJSONArray("occupied");
        for (int i = 0; i < occupied.length(); i++) {
            JSONObject o = occupied.getJSONObject(i);
            occupiedSet.add(o.getInt("team_no") + "_" + o.getInt("slot_number"));
        }

        // Removes the old chips and notices, so a reload does not stack a second grid under the
        // first.
        slotsContainer.removeAllViews();

        // When the quota is reached, only the notice is added and no chips are built, so no slot
        // can be picked.
        if (!canJoinMore) {
            showQuotaReachedNotice(userSlotsUsed, teamSize);
            renderStepUI();
            return;
        }

        // Tells the user they're still mid-quota, so it's obvious why open slots remain.
        if (userSlotsUsed > 0) {
            showQuotaProgressNotice(userSlotsUsed, teamSize);
        }

        // A team size of 1 gets a plain numbered grid; any other size gets one card per team with
        // a chip per player.
        if (teamSize == 1) {
            renderFlatSlotGrid(totalTeams);
        } else {
            renderTeamGroupedGrid(totalTeams, teamSize);
        }
        renderStepUI();
    }

    private void showQuotaReachedNotice(int usedCount, int maxSlots) {
        TextView note = new TextView(this);
        note.setText("You've already joined " + usedCount + "/" + maxSlots + " slots for this match — no more slots available for you here.");
        note.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        note.setTextSize(11.5f);
        note.setPadding(dp(4), dp(20), dp(4), dp(20));
        note.setGravity(Gravity.CENTER);
        slotsContainer.addView(note);
    }

    private void showQuotaProgressNotice(int usedCount, int maxSlots) {
        TextView note = new TextView(this);
        note.setText("You've joined " + usedCount + "/" + maxSlots + " slots — pick any open slot from any team below.");
        note.setTextColor(ContextCompat.getColor(this, R.color.secondary));
        note.setTextSize(10.5f);
        note.setPadding(dp(2), dp(0), dp(2), dp(12));
        slotsContainer.addView(note);
    }

    /**
     * Lays out one chip per team, eight per row: a new row starts whenever (team - 1) % 8 is 0, so
     * teams 1 to 8 fill the first row and 9 to 16 the second. Every chip has weight 1, so a
     * shorter last row stretches its chips wider. The occupancy key is always "team_1".
     */
    private void renderFlatSlotGrid(int totalTeams) {
        LinearLayout row = null;
        for (int team = 1; team <= totalTeams; team++) {
            if ((team - 1) % 8 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = dp(6);
                row.setLayoutParams(rowLp);
                slotsContainer.addView(row);
            }

            String key = team + "_1";
            boolean isOccupied = occupiedSet.contains(key);

            TextView cell = createSlotChip(String.valueOf(team), isOccupied, 9f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(30), 1f);
            lp.setMarginEnd(dp(5));
            cell.setLayoutParams(lp);

            // Occupied chips get no click listener, so they cannot be selected.
            if (!isOccupied) {
                final int tNo = team;
                cell.setOnClickListener(v -> onChipSelected(cell, tNo, 1, "Slot " + tNo));
            }
            row.addView(cell);
        }
    }

    /**
     * Places two team cards per row. Odd teams open a new row and take an end margin, so with 5
     * teams the third row holds only team 5, stretched across the row.
     */
    private void renderTeamGroupedGrid(int totalTeams, int teamSize) {
        LinearLayout row = null;
        for (int team = 1; team <= totalTeams; team++) {
            if ((team - 1) % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = dp(8);
                row.setLayoutParams(rowLp);
                slotsContainer.addView(row);
            }

            MaterialCardView teamCard = new MaterialCardView(this);
            teamCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.background));
            teamCard.setRadius(dp(12));
            teamCard.setCardElevation(0f);
            teamCard.setStrokeColor(ContextCompat.getColor(this, R.color.white_05));
            teamCard.setStrokeWidth(dp(1));

            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (team % 2 != 0) cardLp.setMarginEnd(dp(8));
            teamCard.setLayoutParams(cardLp);

            LinearLayout teamInner = new LinearLayout(this);
            teamInner.setOrientation(LinearLayout.VERTICAL);
            teamInner.setPadding(dp(8), dp(7), dp(8), dp(8));
            teamCard.addView(teamInner);

            TextView teamLabel = new TextView(this);
            teamLabel.setText("TEAM " + team);
            teamLabel.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            teamLabel.setTextSize(8.5f);
            teamLabel.setLetterSpacing(0.06f);
            teamLabel.setTypeface(getFont(R.font.montserrat_bold));
            teamInner.addView(teamLabel);

            LinearLayout playersRow = new LinearLayout(this);
            playersRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prLp.topMargin = dp(6);
            playersRow.setLayoutParams(prLp);
            teamInner.addView(playersRow);

            // Player numbers run from 1 to teamSize and form keys such as "2_3" that match the
            // occupied set. Only the last chip leaves out the end margin.
            for (int p = 1; p <= teamSize; p++) {
                String key = team + "_" + p;
                boolean isOccupied = occupiedSet.contains(key);

                TextView chip = createSlotChip("P" + p, isOccupied, 8.5f);
                LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(0, dp(26), 1f);
                if (p < teamSize) chipLp.setMarginEnd(dp(5));
                chip.setLayoutParams(chipLp);

                if (!isOccupied) {
                    final int tNo = team, pNo = p;
                    chip.setOnClickListener(v -> onChipSelected(chip, tNo, pNo, "Team " + tNo + " • P" + pNo));
                }
                playersRow.addView(chip);
            }
            row.addView(teamCard);
        }
    }

    /**
     * Only styles the chip; the caller decides whether it is clickable. Occupied chips are drawn
     * at half opacity.
     */
    private TextView createSlotChip(String label, boolean occupied, float sizeSp) {
        TextView c = new TextView(this);
        c.setText(label);
        c.setGravity(Gravity.CENTER);
        c.setTextSize(sizeSp);
        c.setTypeface(getFont(R.font.montserrat_bold));
        if (occupied) {
            c.setBackgroundResource(R.drawable.bg_slot_occupied);
            c.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            c.setAlpha(0.5f);
        } else {
            c.setBackgroundResource(R.drawable.bg_slot_available);
            c.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
        return c;
    }

    /**
     * Repaints the previous chip in the available style before highlighting the new one, so at
     * most one chip looks selected. The stored team and slot numbers are what attemptJoin sends.
     */
    private void onChipSelected(TextView view, int teamNo, int slotNum, String label) {
        if (selectedChipView != null) {
            selectedChipView.setBackgroundResource(R.drawable.bg_slot_available);
            selectedChipView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
        view.setBackgroundResource(R.drawable.bg_slot_selected);
        view.setTextColor(ContextCompat.getColor(this, R.color.background));

        selectedChipView = view;
        selectedTeamNo = teamNo;
        selectedSlotNumber = slotNum;
        selectedSlotLabel = label;
        renderStepUI();
    }

    private Typeface getFont(int resId) {
        return ResourcesCompat.getFont(this, resId);
    }

    /**
     * Truncates toward zero. For example, dp(5) at a density of 2.75 gives 13 pixels, not 14.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Rechecks the name and the slot, then compares the combined balance with the fee before
     * sending anything. For example, 20 diamonds plus 25 in the wallet is 45, which is below a fee
     * of 50, so no request is made.
     */
    private void attemptJoin() {
        String inGameName = etInGameName.getText() != null ? etInGameName.getText().toString().trim() : "";
        if (inGameName.isEmpty() || selectedTeamNo == -1) {
            Toast.makeText(this, "Something's missing — please review your selections", Toast.LENGTH_SHORT).show();
            return;
        }

        double totalAvailable = sessionManager.getDiamonds() + sessionManager.getWalletBalance();
        if (totalAvailable < entryFee) {
            Toast.makeText(this, "Insufficient balance across diamonds + wallet", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown before the body is built, so both step buttons stay disabled while the request is
        // prepared and in flight.
        showLoadingDialog(true);

        JSONObject body = new JSONObject();
        try {
            body.put("user_id", sessionManager.getUserId());
            body.put("remember_token", sessionManager.getToken());
            body.put("tournament_id", tournamentId);
            body.put("in_game_name", inGameName);
            body.put("team_no", selectedTeamNo);
            body.put("slot_number", selectedSlotNumber);
        } catch (JSONException e) {
            showLoadingDialog(false);
            return;
        }

        JsonObjectRequest joinReq = new JsonObjectRequest(Request.Method.POST,
                ApiConfig.JOIN_TOURNAMENT_URL, body,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        String message = response.getString("message");

                        if (success) {
                            JSONObject data = response.getJSONObject("data");
                            // Balances from the reply replace the stored ones, so sessionManager
                            // holds the post-payment amounts before the screen changes.
                            sessionManager.updateWalletBalance(data.getDouble("new_wallet_balance"));
                            sessionManager.updateDiamonds(data.getDouble("new_diamonds_balance"));

                            // The listener's callbacks are empty and nothing waits on them; the
                            // match room is opened right after this call.
                            UnityAdManager.showRewardedAd(this, new UnityAdManager.AdRewardListener() {
                                @Override public void onRewardEarned() {}
                                @Override public void onAdFailed() {}
                            });

                            Intent intent = new Intent(this, MatchRoomActivity.class);
                            intent.putExtra("tournament_id", tournamentId);
                            intent.putExtra("tournament_title", tournamentTitle);
                            intent.putExtra("entry_fee", entryFee);
                            // If the task already holds a MatchRoomActivity, the activities above
                            // it are cleared instead of another one stacking on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            // Dismissed before finish() closes the screen.
                            showLoadingDialog(false);
                            finish();
                        } else {
                            showLoadingDialog(false);
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            // Any failure message containing "taken", in any letter case, is
                            // treated as the slot being gone: the selection is cleared and the
                            // grid reloaded.
                            if (message != null && message.toLowerCase().contains("taken")) {
                                resetSelectionAndGoBackToSlots();
                            }
                        }
                    } catch (JSONException e) {
                        showLoadingDialog(false);
                        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    showLoadingDialog(false);
                    // Errors are checked in this order: timeout, no connection, then any HTTP
                    // status. For example, a 503 reply shows "Server error (503)".
                    String msg = error instanceof TimeoutError ? "Request timed out. Server is taking too long."
                            : error instanceof NoConnectionError ? "No internet connection."
                            : error.networkResponse != null ? "Server error (" + error.networkResponse.statusCode + ")"
                            : "Network error. Please try again.";
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    Log.e("JOIN_MATCH", "Error: " + error);
                });

        // Waits up to 15 seconds and is never resent: a join that the server took after the
        // timeout must not be paid for twice.
        joinReq.setRetryPolicy(new DefaultRetryPolicy(
                15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(joinReq);
    }

    /**
     * Hiding the dialog re-enables both buttons regardless of step. The next renderStepUI call
     * then sets Next back to its proper enabled state and text.
     */
    private void showLoadingDialog(boolean show) {
        btnStepNext.setEnabled(!show);
        btnStepBack.setEnabled(!show);
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The selection is cleared before loadSlotMap and goToStep, so renderStepUI shows the disabled
     * "select a slot" button while the fresh grid loads.
     */
    private void resetSelectionAndGoBackToSlots() {
        selectedTeamNo = -1;
        selectedSlotNumber = -1;
        selectedChipView = null;
        selectedSlotLabel = "";
        loadSlotMap();
        goToStep(STEP_SLOT);
    }

    /**
     * Mirrors the toolbar arrow: only Step 1 leaves the screen, and later steps go back one step.
     */
    @Override
    public void onBackPressed() {
        if (currentStep == STEP_SLOT) super.onBackPressed();
        else goToStep(currentStep - 1);
    }

    /**
     * Every finish, including the one after a successful join, plays the slide-back animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        requestQueue.stop();
    }
}
