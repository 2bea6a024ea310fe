/*
 * Drawable container that shows one child drawable chosen by the current state set. inflate reads
 * <item> elements from XML into a StateListState, which keeps the matching state set for each
 * child index. onStateChange then selects the first child whose set matches, falling back to a
 * wildcard match. State sets live in the constant state and can be shared by drawables created
 * from it; mutate gives this drawable its own copies before anything changes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A drawable that shows one of several child drawables, chosen by the current state set.
 */
class StateListDrawableWrapper extends DrawableContainerBase {
    @Override
    DrawableContainerBase.ContainerState cloneConstantState() {
        return createConstantState();
    }

    private StateListState state;
    private boolean mutated;

    /**
     * Creates a new empty state list.
     */
    StateListDrawableWrapper() {
        // A null state and null resources give an empty StateListState whose rows match its
        // initial capacity.
        this(null, null);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // The base class is told of the change first, and its result is combined with the
        // selection's.
        final boolean changed = super.onStateChange(stateSet);
        final int idx = state.indexOfStateSet(stateSet);
        // When no set matches, the first child matching StateSet.WILD_CARD is chosen; if none
        // matches, -1 is passed on. Returns true when either step reported a change.
        return selectDrawable((idx >= 0 ? idx : state.indexOfStateSet(StateSet.WILD_CARD))) || changed;
    }

    /**
     * The steps run in a set order: container attributes are applied and the TypedArray recycled
     * before items are parsed, and the child is selected only after all children exist.
     */
    public void inflate(Context context, Resources res, XmlPullParser parser, AttributeSet set,
                        Resources.Theme theme) throws IOException, XmlPullParserException {
        final TypedArray a = TypedArrayHelper.obtainAttributes(res, theme, set, ResourceTable.styleable.StateListDrawable);

        setVisible(a.getBoolean(ResourceTable.styleable.StateListDrawable_android_visible, true), true);

        applyAttributes(a);
        updateDensity(res);

        a.recycle();

        parseItems(context, res, parser, set, theme);
        onStateChange(getState());
    }

    private void applyAttributes(TypedArray a) {
        final StateListState state = this.state;
        // TypedArray.getChangingConfigurations exists only from API 21, so older levels skip this
        // step.
        if (Build.VERSION.SDK_INT >= 21) { state.changingConfigurations |= a.getChangingConfigurations(); }
        // Each attribute falls back to the current value, so any attribute missing from the XML
        // keeps what the state already holds.
        state.variablePadding = a.getBoolean(ResourceTable.styleable.StateListDrawable_android_variablePadding,
                state.variablePadding);
        state.constantSize = a.getBoolean(ResourceTable.styleable.StateListDrawable_android_constantSize,
                state.constantSize);
        state.enterFadeDuration = a.getInt(ResourceTable.styleable.StateListDrawable_android_enterFadeDuration,
                state.enterFadeDuration);
        state.exitFadeDuration = a.getInt(ResourceTable.styleable.StateListDrawable_android_exitFadeDuration,
                state.exitFadeDuration);
        state.dither = a.getBoolean(ResourceTable.styleable.StateListDrawable_android_dither, state.dither);
    }

    private void parseItems(Context context, Resources res, XmlPullParser parser, AttributeSet set,
                            Resources.Theme theme) throws IOException, XmlPullParserException {
        final StateListState state = this.state;

        int type;
        // Items must sit exactly one level below the start element; deeper tags and tags not named
        // item are skipped.
        int depth = parser.getDepth() + 1;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            final int innerDepth = parser.getDepth();
            // An end tag above item depth closes the container element and ends parsing.
            if (innerDepth < depth && type == XmlPullParser.END_TAG) {
                break;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (innerDepth > depth || !parser.getName().equals("item")) {
                continue;
            }

            final TypedArray a = TypedArrayHelper.obtainAttributes(res, theme, set,
                    ResourceTable.styleable.StateListDrawableItem);
            Drawable dr = null;

            final int drawableRes = a.getResourceId(ResourceTable.styleable.StateListDrawableItem_android_drawable,
                    -1);
            // Only a positive resource id loads a drawable; the -1 default means the item has no
            // drawable attribute.
            if (drawableRes > 0) {
                dr = DrawableManager.get().getDrawable(context, drawableRes);
            }

            a.recycle();

            // The state set is read while the parser is still on the <item> tag, before it moves
            // on to any child element.
            final int[] states = extractStateSet(set);
            if (dr == null) {
                // Text events are skipped, and the next event must open a child drawable element
                // or inflation throws.
                while ((type = parser.next()) == XmlPullParser.TEXT) {
                }
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException(parser.getPositionDescription()
                            + ": <item> tag requires a 'drawable' attribute or "
                            + "child tag defining a drawable");
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    dr = Drawable.createFromXmlInner(res, parser, set, theme);
                } else {
                    dr = Drawable.createFromXmlInner(res, parser, set);
                }
            }
            // Items are appended in document order, which is the order indexOfStateSet searches.
            state.addStateSet(states, dr);
        }
    }

    /**
     * Every attribute with a resource id other than id and drawable becomes a state: its id when
     * the value is true, its negated id when false. E.g. state_pressed="true" and
     * state_enabled="false" give [pressed, -enabled], which matches pressed and not enabled.
     * Attributes without a resource id are ignored, and the array is trimmed to the count kept.
     */
    int[] extractStateSet(AttributeSet attrs) {
        int j = 0;
        final int numAttrs = attrs.getAttributeCount();
        int[] states = new int[numAttrs];
        for (int i = 0; i < numAttrs; i++) {
            final int attrResId = attrs.getAttributeNameResource(i);
            if (attrResId == 0) continue;
            if (attrResId != android.R.attr.id && attrResId != android.R.attr.drawable) {
                states[j++] = attrs.getAttributeBooleanValue(i, false)
                        ? attrResId : -attrResId;
            }
        }
        states = StateSet.trimStateSet(states, j);
        return states;
    }

    @Override
    public Drawable mutate() {
        // Runs only once, and only when the base mutate returns this drawable; cloning the state
        // sets keeps later edits away from drawables that share the old constant state.
        if (!mutated && super.mutate() == this) {
            state.cloneStateSets();
            mutated = true;
        }
        return this;
    }

    StateListState createConstantState() {
        return new StateListState(state, this, null);
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);

        // The selection is redone after theming so the child shown matches the current state.
        onStateChange(getState());
    }

    @Override
    void setConstantState(DrawableContainerBase.ContainerState state) {
        super.setConstantState(state);
        // Container states of other types go to the base class but are not kept as this drawable's
        // state.
        if (state instanceof StateListState) {
            this.state = (StateListState) state;
        }
    }

    StateListDrawableWrapper(StateListState state, Resources res) {
        // Wraps a new StateListState built from the given one rather than the instance itself,
        // then selects the child for the current state.
        setConstantState(new StateListState(state, this, res));
        onStateChange(getState());
    }

    StateListDrawableWrapper(StateListState state) {
        // A null state leaves the constant state unset.
        if (state != null) {
            setConstantState(state);
        }
    }

    @Override
    public boolean isStateful() {
        // Always reports itself stateful, so the framework passes state changes to it.
        return true;
    }

    static class StateListState extends DrawableContainerBase.ContainerState {
        /**
         * Row i holds the state set of child i; rows can be shared with other StateListState
         * instances until cloneStateSets runs.
         */
        int[][] stateSets;

        StateListState(StateListState orig, StateListDrawableWrapper owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // The array itself is shared with orig, not copied.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[getCapacity()][];
            }
        }

        @Override
        void cloneStateSets() {
            // Copies each row so this state no longer shares arrays with any other; null rows stay
            // null.
            final int[][] cloneStateSets = new int[stateSets.length][];
            for (int i = stateSets.length - 1; i >= 0; i--) {
                cloneStateSets[i] = stateSets[i] != null ? stateSets[i].clone() : null;
            }
            stateSets = cloneStateSets;
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            // The set is stored at the index addChild returns, which relies on setCapacity keeping
            // stateSets the same size as the child array.
            final int pos = addChild(drawable);
            stateSets[pos] = stateSet;
            return pos;
        }

        int indexOfStateSet(int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            // Only rows up to getChildCount are scanned and the first match wins, so an earlier
            // general item hides any later specific ones.
            final int N = getChildCount();
            for (int i = 0; i < N; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Drawable newDrawable() {
            return new StateListDrawableWrapper(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new StateListDrawableWrapper(this, res);
        }

        @Override
        public void setCapacity(int entries, int newSize) {
            super.setCapacity(entries, newSize);

            final int[][] nsets = new int[newSize][];
            // Keeps the first entries rows and leaves the new rows null.
            System.arraycopy(stateSets, 0, nsets, 0, entries);

            stateSets = nsets;
        }
    }

}
