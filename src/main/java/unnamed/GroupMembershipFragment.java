/*
 * Shows and edits one group's membership: updateFromModel copies the group policy bits, name,
 * status and icons from the shared PositionSets model into the views, and the button, editor and
 * text-watcher handlers wired in onCreateView write status, nickname or real name back and then
 * re-check them. Status 1 selects the Active button, 2 selects Disconnected and 4 selects neither,
 * and verifyActivePrerequisites can push a status back to 2 and show a toast. groupId must be read
 * in onCreate before any update runs, and updateFromModel returns early until the view exists.
 * Picked images are scaled and saved as the member icon by saveMemberIcon.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.PositionSets;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.views.Dialog;
import com.obrivik.laptimer.activities.SettingsActivity;
import com.obrivik.laptimer.activities.groups.GroupsActivity;
import com.obrivik.tripmaster.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class GroupMembershipFragment extends BaseFragment {
    /**
     * Group or track id this page shows; set from the "groupID" argument in onCreate and used for
     * every model lookup.
     */
    public int groupId;
    final float iconSize = 50;
    /**
     * When true, onResume clears it and sets the status to 1, and verifyActivePrerequisites skips
     * the nickname check.
     */
    private boolean awaitingActivation;
    /**
     * The toast currently shown by verifyActivePrerequisites, kept so the next check can cancel it
     * before showing another.
     */
    private Toast toast;

    public GroupMembershipFragment() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs arguments carrying "groupID"; Bundle.getInt yields 0 if the key is absent.
        Bundle args = getArguments();
        groupId = args.getInt("groupID");
    }

    /**
     * Shows the description when the model has one; with none, the offline text is used if the
     * activity does not list the group, otherwise the label is hidden and the spinner stays
     * visible.
     */
    private void updateGroupDescription() {
        String groupDescription = Globals.getLaps().getPositionSets().getGroupDescription(groupId);
        if (groupDescription == null && !getGroupsActivity().containsGroup(groupId))
            groupDescription = StringUtils.LOCSTR(R.string.ls_Groups_Offline);
        TextView groupLabel = (TextView) getView().findViewById(R.id.groupDescriptionLabel);
        ProgressBar loadingIndicator = (ProgressBar) getView().findViewById(R.id.loadingGroupDescriptionIndicator);
        if (groupDescription != null) {
            groupLabel.setVisibility(View.VISIBLE);
            groupLabel.setText(StringUtils.styledString(groupDescription, StringUtils.TextMetaStyle.TileHelpTextMetaStyle));
            loadingIndicator.setVisibility(View.GONE);
        } else {
            groupLabel.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the model status for this group onto the selected state of the two status buttons.
     */
    private void updateStatusFromModel() {
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, "call to GroupMembershipFragment::updateStatusFromModel ()");
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        int posSetIndex = positionSets.getPositionSetIndexForGroupOrTrackID(groupId);
        // An index of 65535 is not passed to getPositionSetStatus; status 4 is used instead.
        int status = posSetIndex != 65535 ? positionSets.getPositionSetStatus(posSetIndex) : 4;
        Button activeButton = (Button) getView().findViewById(R.id.activeButton);
        Button disconnectedButton = (Button) getView().findViewById(R.id.disconnectedButton);
        // Status 1 selects only Active, 2 only Disconnected; 4 and any other value clear both.
        switch (status) {
            case 1:
                activeButton.setSelected(true);
                disconnectedButton.setSelected(false);
                break;
            case 2:
                activeButton.setSelected(false);
                disconnectedButton.setSelected(true);
                break;
            case 4:
            default:
                activeButton.setSelected(false);
                disconnectedButton.setSelected(false);
                break;
        }
        if (Tracing.isClassEnabled(41)) {
            Tracing.TRACE(41, 4, "activeButton selected: " + activeButton.isSelected());
            Tracing.TRACE(41, 4, "disconnectedButton selected: " + disconnectedButton.isSelected());
        }
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "GroupMembershipFragment::updateStatusFromModel () returns");
    }

    /**
     * Only a move to active from status 4 changes the model: status becomes 1 and the
     * prerequisites are checked, which may drop it to 2 with a toast. Any other call just
     * refreshes the views.
     */
    public void setMembershipActive(boolean active) {
        if (active) {
            PositionSets positionSets = Globals.getLaps().getPositionSets();
            int posIndex = positionSets.getPositionSetIndexForGroupOrTrackID(groupId);
            int status = positionSets.getPositionSetStatus(posIndex);
            if (status == 4) {
                positionSets.setPositionSetStatus(posIndex, 1);
                verifyActivePrerequisites();
            }
        }
        updateFromModel();
    }

    /**
     * Loads the file written by saveMemberIcon, falling back to the gray placeholder when no
     * drawable loads from that path.
     */
    private void updateMemberIcon() {
        String path = LapTimerMediaManager.getMemberGroupIconPath();
        Drawable d = DrawingUtils.loadDrawableFile(path, getContext());
        if (d == null)
            d = getResources().getDrawable(R.drawable.defineuser_gray);
        ImageView iconImageView = (ImageView) getView().findViewById(R.id.memberIconImageView);
        iconImageView.setImageDrawable(d);
    }

    /**
     * Returns early when there is no view yet, so the model can call it at any time; otherwise it
     * refreshes every widget, then the status buttons, description and member icon.
     */
    public void updateFromModel() {
        if (getView() == null)
            return;
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, "call to GroupMembershipFragment::updateFromModel ()");
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        // Policy bits used below: 0x3f max length, 0x40 letters, 0x80 ASCII only, 0x100 digits,
        // 0x200 '.' and ',' plus decimal, 0x400 space, 0x800 capitals, 0x1000 real name, 0x2000
        // contact allowed.
        int groupPolicy = positionSets.getGroupPolicy(groupId);
        boolean enforceRealName = (groupPolicy & 0x1000) == 0x1000;
        int allowsContact = groupPolicy & 0x2000;
        String groupName = positionSets.getGroupName(groupId);
        if (groupName == null)
            groupName = "Unknown";
        ImageView checkMarkImageView = (ImageView) getView().findViewById(R.id.groupSharesNamesImageView);
        if (enforceRealName)
            checkMarkImageView.setImageResource(R.drawable.greencheckmark);
        else
            checkMarkImageView.setImageResource(R.drawable.redballotcross);
        checkMarkImageView = (ImageView) getView().findViewById(R.id.groupAllowsContactImageView);
        if (allowsContact != 0)
            checkMarkImageView.setImageResource(R.drawable.greencheckmark);
        else
            checkMarkImageView.setImageResource(R.drawable.redballotcross);
        TextView groupNameLabel = (TextView) getView().findViewById(R.id.groupNameLabel);
        // The model name, or the "Unknown" fallback, goes through LOCSTR before display.
        groupNameLabel.setText(StringUtils.LOCSTR(groupName));
        TextView uidLabel = (TextView) getView().findViewById(R.id.certifiedUDIDLabel);
        // The certified device id line is shown only when the standard detail level is enabled.
        if (ThemeHelper.isDetailLevelEnabled(ThemeHelper.detailLevelStandard)) {
            String uid = ChallengeHashing.getCertifiedUDID(null, getContext());
            uidLabel.setText("ID: " + uid);
            uidLabel.setVisibility(View.VISIBLE);
        } else
            uidLabel.setVisibility(View.GONE);
        EditText nickOrRealNameEdit = (EditText) getView().findViewById(R.id.nickOrRealNameTextField);
        String txt;

        // Starts with no input class. The real-name branch sets the text class.
        int inputType = 0;
        // Same bit as enforceRealName; this branch fills the field from the global real name
        // rather than the per-group nickname.
        if ((groupPolicy & 0x1000) == 0x1000) {
            inputType |= InputType.TYPE_CLASS_TEXT;
            txt = UserManager.getUserRealName();
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "enforcing real name policy, real name in model is '" + txt + "'");
            // An empty or missing real name clears the field so the hint shows.
            if ((txt != null) && (txt.length() > 0))
                nickOrRealNameEdit.setText(txt);
            else {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "resetting text field to empty");
                nickOrRealNameEdit.setText(null);
            }
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "setting placeholder 'Real Name'");
            nickOrRealNameEdit.setHint(StringUtils.LOCSTR(R.string.ls_Real_Name));
        } else // must be nick name policy
        {
            // The nickname is stored per group in the model.
            txt = positionSets.getNickname(groupId);
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "nick name policy, nick name in model is '" + txt + "'");
            nickOrRealNameEdit.setText(txt);
            String hint = StringUtils.LOCSTR(R.string.ls_Nickname);
            String classString = null;
            // Example: policy 0x145 has both 0x40 and 0x100, so this first branch gives a plain
            // text field with no class word, and with max size 5 the hint gets the max format
            // filled with 5 and the generic characters text.
            if ((groupPolicy & 0x140) == 0x140)
                inputType |= InputType.TYPE_CLASS_TEXT;
            else if ((groupPolicy & 0x40) != 0) {
                inputType |= InputType.TYPE_CLASS_TEXT;
                classString = StringUtils.LOCSTR(R.string.ls_Letters);
            } else if ((groupPolicy & 0x100) != 0) {
                // Digits-only sets the number class, adding the decimal flag when 0x200 is set;
                // the afterTextChanged filter accepts '.' and ',' under the same bit.
                inputType = InputType.TYPE_CLASS_NUMBER;
                classString = StringUtils.LOCSTR(R.string.ls_Digits);
                if ((groupPolicy & 0x200) != 0)
                    inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            // The low six bits give a length limit of 0 to 63, with 0 meaning no limit in the
            // hint; a class word alone then gives the "only" hint.
            int maxSize = groupPolicy & 0x3f;
            if (maxSize != 0) {
                hint += String.format(Locale.getDefault(),
                        StringUtils.getFormattedResource(R.string.ls___max___hu___),
                        maxSize,
                        classString == null ? StringUtils.LOCSTR(R.string.ls_Characters) : classString);
            } else if (classString != null) {
                hint += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls______only_), classString);
            }
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "setting placeholder '" + hint + "'");
            nickOrRealNameEdit.setHint(hint);
        }

        // Suggestions are turned off for every policy; bit 0x800 adds capitals.
        inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if ((0x800 & groupPolicy) == 0x800)
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        nickOrRealNameEdit.setInputType(inputType);

        updateStatusFromModel();

        // For group ids the Leave button is hidden and the scope row's weight sum set to 2 so the
        // remaining children share the row.
        if (PositionSets.isGroupId(groupId)) {
            Button leaveButton = (Button) getView().findViewById(R.id.leaveButton);
            leaveButton.setVisibility(View.GONE);

            LinearLayout scopeRow = (LinearLayout) getView().findViewById(R.id.scopeSegmentedControl);
            scopeRow.setWeightSum(2);
        }

        // set group icon
        Drawable d = DrawingUtils.loadDrawableFile(positionSets.pngPathForGroup(groupId), getContext());
        // The group's own PNG icon wins; otherwise for group id 4001 the current track's add-on
        // icon is tried when the current track id differs from PositionSets.currentGroupIndex, and
        // finally the gray groups drawable.
        if (d != null)
            if (Tracing.isClassEnabled(41))
                Tracing.TRACE(41, 4, "set indiviudal icon for " +
                        "groupID " + groupId);
        if (d == null) {
            if (groupId == 4001) {

                int trackId = Globals.getLaps().getCurrentTrackID();
                if (trackId != PositionSets.currentGroupIndex) {
                    if (Tracing.isClassEnabled(41))
                        Tracing.TRACE(41, 4, "setting track " + trackId + " shape for groupID " + groupId);
                    AddOnItem pItem = AddOnsManager.getInstance(getContext()).findAddOn(trackId, false);
                    if (pItem != null)
                        d = pItem.getIcon(getContext());
                }
            }
            if (d == null) {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 4, "setting default group icon " + "for groupID " + groupId);
                d = getResources().getDrawable(R.drawable.groups_gray);
            }
            // Clears any color filter on the fallback drawable; the group's own PNG is shown
            // unchanged.
            d.setColorFilter(null);
        }
        ImageView groupIconImageView = (ImageView) getView().findViewById(R.id.groupIconImageView);
        groupIconImageView.setImageDrawable(d);

        updateGroupDescription();

        updateMemberIcon();

        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "GroupMembershipFragment::updateFromModel () returns");
    }

    /**
     * Returns null when the host is not a GroupsActivity.
     */
    private GroupsActivity getGroupsActivity() {
        if (getActivity() instanceof GroupsActivity) {
            return (GroupsActivity) getActivity();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the activity to reload the group when its set is not yet in the model;
        // updateFromModel then shows what the model holds, with the spinner for a missing
        // description.
        if (!Globals.getLaps().getPositionSets().isGroupSet(groupId))
            getGroupsActivity().refreshGroup(groupId);
        updateFromModel();
        if (awaitingActivation) {
            awaitingActivation = false;
            PositionSets positionSets = Globals.getLaps().getPositionSets();
            positionSets.setPositionSetStatus(positionSets.getPositionSetIndexForGroupOrTrackID(
                    groupId), 1);
            updateStatusFromModel();
        }
        // Runs on every resume so a status that fails prerequisites is forced back to 2 with a
        // toast.
        verifyActivePrerequisites();
    }

    /**
     * Reads the policy fresh from the model on each call, so the text handlers see policy changes
     * without a view refresh.
     */
    private int getGroupPolicy2() {
        return Globals.getLaps().getPositionSets().getGroupPolicy(groupId);
    }

    private boolean isRealNamePolicy() {
        return (getGroupPolicy2() & 0x1000) == 0x1000;
    }

    /**
     * Checks the model's prerequisite bits: bit 2 (real name) and, unless awaitingActivation is
     * set, bit 1 (nickname) each set status 2 and pick a message; with both, the nickname message
     * wins as it is assigned last. Returns true when no message was chosen. Example: missed 3 with
     * awaitingActivation false sets status 2 twice and shows the nickname toast.
     */
    private boolean verifyActivePrerequisites() {
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 0, "call to GroupMembershipFragment::verifyActivePrerequisits ()");
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        int missedPrerequisits = positionSets.validateGroupPrerequisits(groupId);
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 4, "missedPrerequisits: " + missedPrerequisits);
        int posSetIndex = positionSets.getPositionSetIndexForGroupOrTrackID(groupId);

        String errorMessage = null;

        if ((missedPrerequisits & 2) != 0) {
            positionSets.setPositionSetStatus(posSetIndex, 2);
            updateStatusFromModel();
            errorMessage = StringUtils.LOCSTR(R.string.ls_Please_enter_your__ui_Real_Name__ui__and_press__ui_Active__ui__to_join_the_group__In_case_you_do_not_want_to_enter_your_real_name__please__ui_Leave__ui__);
        }
        if (!awaitingActivation) {
            if ((missedPrerequisits & 1) != 0) {
                positionSets.setPositionSetStatus(posSetIndex, 2);
                updateStatusFromModel();
                errorMessage = StringUtils.LOCSTR(R.string.ls_Please_enter_a_valid__ui_Nickname__ui__and_press__ui_Active__ui__to_join_the_group_);
            }
        }

        // Cancels the earlier toast on every call so a passing check also removes a stale message.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (errorMessage != null) {
            SpannableString html = StringUtils.styledString(errorMessage, StringUtils.TextMetaStyle.TileHelpTextMetaStyle);
            toast = Toast.makeText(getContext(), html, Toast.LENGTH_LONG);
            toast.show();
        }
        if (Tracing.isClassEnabled(41))
            Tracing.TRACE(41, 1, "GroupMembershipFragment::verifyActivePrerequisits () returns " + (errorMessage == null));
        return errorMessage == null;
    }

    /**
     * Writes 1 for Active and 2 for Disconnected before validating, so the check sees the
     * requested status; validation can still overwrite 1 with 2.
     */
    private void setStatusFromButton(int buttonId) {
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        positionSets.setPositionSetStatus(positionSets.getPositionSetIndexForGroupOrTrackID(
                groupId), buttonId == R.id.activeButton ? 1 : 2);
        // complyToEUGDPR runs only after a passing check; its callback refreshes the buttons
        // whatever allSucceeded is.
        if (verifyActivePrerequisites())
            positionSets.complyToEUGDPR(new PositionSets.ComplyToEUGDPRListener() {
                @Override
                public void onCompletion(boolean allSucceeded) {
                    updateStatusFromModel();
                }
            });
        else
            updateStatusFromModel();
    }

    /**
     * Sets status 4 in the model before the activity removes the group.
     */
    private void onLeaveClicked(View view) {
        PositionSets positionSets = Globals.getLaps().getPositionSets();
        positionSets.setPositionSetStatus(positionSets.getPositionSetIndexForGroupOrTrackID(groupId),
                4);
        getGroupsActivity().leaveGroup(groupId);
    }

    private void onMoreClicked(View view) {

        Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
        settingsIntent.putExtra("rootXmlId", R.xml.settings_credentials);
        settingsIntent.putExtra("title", "User");

        // Started from the activity, whose onActivityResult hands request 2 (the edited
        // credentials) on to the visible page, which sends them with the memberships.
        getActivity().startActivityForResult(settingsIntent, 2);
    }

    /**
     * Request code 1 marks the image pick; like request 2 it is started from the host activity, so
     * the result arrives there.
     */
    private void onPickImageClicked(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * Pushes the user credentials through the client-server object and redraws the member icon
     * from its file.
     */
    public void updateCredentialsAndIcon() {
        Globals.getClientServer().updateUserCredentials();
        updateMemberIcon();
    }

    /**
     * Scales the picked image so its longer side is 150 px and stores it as PNG at the member icon
     * path. Example: 600x400 gives factor 0.25 and a 150x100 bitmap; a 100x50 image is enlarged to
     * 150x75.
     */
    public void saveMemberIcon(Uri imageUri) {
        FileOutputStream out = null;
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
                float bitmapSize = 150;
                float biggerSide;
                if (bitmap.getWidth() > bitmap.getHeight())
                    biggerSide = bitmap.getWidth();
                else
                    biggerSide = bitmap.getHeight();
                float factor = bitmapSize / biggerSide;
                Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap,Math.round(bitmap.getWidth()*factor),Math.round(bitmap.getHeight()*factor), false);

                out = new FileOutputStream(LapTimerMediaManager.getMemberGroupIconPath());
                // PNG is lossless, so the quality argument of 100 has no effect.
                scaledbitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                updateCredentialsAndIcon();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError | NullPointerException e) {
                Dialog.show(9975);
            } finally {
                // The stream is closed on every path once it was opened.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groupmembership, container, false);

        TextView label = (TextView) rootView.findViewById(R.id.memberHelpLabel);
        CharSequence styledHelp = StringUtils.styledString(StringUtils.LOCSTR(R.string.ls__ui_Active__ui__allows_you_to_see_other_members__and_to_be_visible_to_the_group__To_hide_temporarily__select__ui_Disconnected__ui__), StringUtils.TextMetaStyle.TileHelpTextMetaStyle);
        label.setText(styledHelp);

        // One listener serves both status buttons; setStatusFromButton tells them apart by view
        // id.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatusFromButton(view.getId());
            }
        };

        Button activeButton = (Button) rootView.findViewById(R.id.activeButton);
        Button disconnectedButton = (Button) rootView.findViewById(R.id.disconnectedButton);
        activeButton.setOnClickListener(l);
        disconnectedButton.setOnClickListener(l);

        Button leaveButton = (Button) rootView.findViewById(R.id.leaveButton);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeaveClicked(view);
            }
        });

        ImageView addIconButton = (ImageView) rootView.findViewById(R.id.addMemberIconButton);
        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.memberIconImageView);

        // Tapping the add button or the current icon both open the image picker.
        View.OnClickListener pickImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPickImageClicked(view);
            }
        };

        addIconButton.setOnClickListener(pickImageListener);
        iconImageView.setOnClickListener(pickImageListener);

        TextView moreButton = (TextView) rootView.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClicked(view);
            }
        });

        EditText nickOrRealNameTextField = (EditText) rootView.findViewById(R.id.nickOrRealNameTextField);
        // On the editor action the keyboard is hidden, the text is stored as the global real name
        // or the group nickname depending on policy, and status is set to 1 and then validated,
        // which may revert it to 2 before the buttons refresh. Returning true consumes the action.
        nickOrRealNameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 0, "call to GroupMembershipFragment::onEditorAction ()");
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                PositionSets positionSets = Globals.getLaps().getPositionSets();
                if (isRealNamePolicy()) {
                    UserManager.setUserRealName(v.getText().toString());
                    if (Tracing.isClassEnabled(41))
                        Tracing.TRACE(41, 4, "global real name set to '" + v.getText().toString() + "'");
                } else {
                    positionSets.setNickname(groupId, v.getText().toString());
                    if (Tracing.isClassEnabled(41))
                        Tracing.TRACE(41, 4, "position set nick name set to '" + v.getText().toString() + "'");
                }

                positionSets.setPositionSetStatus(positionSets.getPositionSetIndexForGroupOrTrackID(groupId), 1);
                verifyActivePrerequisites();
                updateStatusFromModel();
                if (Tracing.isClassEnabled(41))
                    Tracing.TRACE(41, 1, "GroupMembershipFragment::onEditorAction () returns");
                return true;
            }
        });

        nickOrRealNameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Real-name text is left unfiltered; nickname text is filtered per character by
                // the policy bits and cut to the length limit.
                if (!isRealNamePolicy()) {
                    int nGroupPolicy = getGroupPolicy2();
                    String originalName = s.toString();
                    if (Tracing.isClassEnabled(41))
                        Tracing.TRACE(41, 4, "checking nick name policy after change to '" + originalName + "'");
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < originalName.length(); i++) {
                        char c = originalName.charAt(i);
                        // A character passes if any enabled class accepts it: letters (0x40),
                        // digits (0x100), '.' or ',' (0x200), space (0x400); with none of these
                        // bits set every character is dropped.
                        boolean isOK = false;
                        if ((nGroupPolicy & 0x40) == 0x40)
                            isOK = Character.isLetter(c);
                        if (((nGroupPolicy & 0x100) == 0x100)
                                && Character.isDigit(c))
                            isOK = true;
                        if (((nGroupPolicy & 0x200) == 0x200)
                                && ((c == '.') || (c == ',')))
                            isOK = true;
                        if (((nGroupPolicy & 0x400) == 0x400)
                                && (c == ' '))
                            isOK = true;
                        // Bit 0x80 then narrows passing characters to codes 32 through 127, so
                        // accented letters are rejected.
                        if (isOK && ((nGroupPolicy & 0x80) == 0x80))
                            isOK = (c >= ' ') && (c <= 127); // only ASCII characters
                        if (isOK)
                            b.append(c);
                    }
                    String newName = b.toString();
                    // Example: policy 0x144 allows letters and digits with limit 4, so "ab1.cd"
                    // filters to "ab1cd" and is cut to "ab1c".
                    int maxLength = 0x3f & nGroupPolicy;
                    if (maxLength == 0)
                        maxLength = Integer.MAX_VALUE;
                    if (newName.length() > maxLength)
                        newName = newName.substring(0, maxLength);
                    // Replacing the Editable fires afterTextChanged again; the second pass finds
                    // the text already filtered and leaves it, which ends the recursion.
                    if (!originalName.equals(newName)) {
                        if (Tracing.isClassEnabled(41))
                            Tracing.TRACE(41, 4, "changing nick name to '" + newName + "'");
                        s.replace(0, s.length(), newName);
                    }
                }
            }
        });

        return rootView;
    }
}
