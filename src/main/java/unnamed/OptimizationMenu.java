package unnamed;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * Menu of check boxes bound to static JoGa flags. Each change is written to its flag at once.
 */
class OptimizationMenu extends JMenu implements ItemListener {

    /**
     * Set when the time item changes the space item, so the event that change fires on the space
     * item is swallowed instead of toggling the time item back.
     */
    private boolean suppressNextChange = false;
    /**
     * Last chosen state of each remove and rename option: 0 classes, 1 methods, 2 fields, 3 byte
     * code, 4 to 7 rename packages, classes, methods, fields. Kept so turning "nothing" off
     * restores the earlier choices.
     */
    private boolean[] savedRemovalFlags = new boolean[8];
    private JMenu removeMenu = new JMenu("Remove");    
    private JMenu renameMenu = new JMenu("Rename");    
    private JMenu optimizeMenu = new JMenu("byte code optimizations");
    private JCheckBoxMenuItem debugInfoItem = new JCheckBoxMenuItem("remove debug infos");
    private JCheckBoxMenuItem compressPoolsItem = new JCheckBoxMenuItem("compress constant pools");
    
    private JCheckBoxMenuItem removeNothingItem = new JCheckBoxMenuItem("remove nothing");
    private JCheckBoxMenuItem removeClassesItem = new JCheckBoxMenuItem("remove unused classes");
    private JCheckBoxMenuItem removeMethodsItem = new JCheckBoxMenuItem("remove unused methods");
    private JCheckBoxMenuItem removeFieldsItem = new JCheckBoxMenuItem("remove unused fields");
    
    private JCheckBoxMenuItem mergeClassesItem = new JCheckBoxMenuItem("merge classes");
    private JCheckBoxMenuItem inlineMethodsItem = new JCheckBoxMenuItem("inline methods");
    
    private JCheckBoxMenuItem renameNothingItem = new JCheckBoxMenuItem("rename nothing");
    private JCheckBoxMenuItem renamePackagesItem = new JCheckBoxMenuItem("rename packages");
    private JCheckBoxMenuItem renameClassesItem = new JCheckBoxMenuItem("rename classes");
    private JCheckBoxMenuItem renameMethodsItem = new JCheckBoxMenuItem("rename methods");
    private JCheckBoxMenuItem renameFieldsItem = new JCheckBoxMenuItem("rename fields");
    
    private JCheckBoxMenuItem noOptimizeItem = new JCheckBoxMenuItem("do not optimize byte code");
    private JCheckBoxMenuItem removeByteCodeItem = new JCheckBoxMenuItem("remove unused byte code");
    private JCheckBoxMenuItem slotOrderItem = new JCheckBoxMenuItem("optimize slot order");
    private JCheckBoxMenuItem slotWidthItem = new JCheckBoxMenuItem("optimize slot width");
    private JCheckBoxMenuItem livenessItem = new JCheckBoxMenuItem("analyse local variable liveness");
    private JCheckBoxMenuItem constantsItem = new JCheckBoxMenuItem("analyse constant values");
    private JCheckBoxMenuItem deadLocalsItem = new JCheckBoxMenuItem("optimize dead local variables");
    private JCheckBoxMenuItem timeItem = new JCheckBoxMenuItem("optimize byte code for time");
    private JCheckBoxMenuItem spaceItem = new JCheckBoxMenuItem("optimize byte code for space");
     
    public OptimizationMenu(JoGa app) {
		super("Optimizations");
		setMnemonic('O');
		
		// Selections are set before the listeners are added, so this initial state fires no event
		// back into the flags.
		removeNothingItem.setSelected(JoGa.noRemove);
		debugInfoItem.setSelected(JoGa.noDebugInfo);
		compressPoolsItem.setSelected(JoGa.cpcompress);
		
		removeClassesItem.setSelected(JoGa.rmClasses);
		savedRemovalFlags[0] = JoGa.rmClasses;
		removeMethodsItem.setSelected(JoGa.rmMethods);
		savedRemovalFlags[1] = JoGa.rmMethods;
		removeFieldsItem.setSelected(JoGa.rmFields);
		savedRemovalFlags[2] = JoGa.rmFields;
		
		mergeClassesItem.setSelected(JoGa.mgClasses);
		inlineMethodsItem.setSelected(JoGa.inlining);
		
		renameNothingItem.setSelected(JoGa.noRename);
		renamePackagesItem.setSelected(JoGa.renPackages);
		savedRemovalFlags[4] = JoGa.renPackages;
		renameClassesItem.setSelected(JoGa.renClasses);
		savedRemovalFlags[5] = JoGa.renClasses;
		renameMethodsItem.setSelected(JoGa.renMethods);
		savedRemovalFlags[6] = JoGa.renMethods;
		renameFieldsItem.setSelected(JoGa.renFields);
		savedRemovalFlags[7] = JoGa.renFields;
		
		removeByteCodeItem.setSelected(JoGa.rmByteCode);
		savedRemovalFlags[3] = JoGa.rmByteCode;
		noOptimizeItem.setSelected(JoGa.noCodeOpti);
		slotOrderItem.setSelected(JoGa.optimizeSlotOrder);
		slotWidthItem.setSelected(JoGa.optimizeSlotWidth);
		livenessItem.setSelected(JoGa.analyseLiveness);
		constantsItem.setSelected(JoGa.analyseConstants);
		deadLocalsItem.setSelected(JoGa.optimizeDeadLocals);
		timeItem.setSelected(JoGa.optimizeForTime);
		// Space and time are exclusive; space shows the inverse of optimizeForTime.
		spaceItem.setSelected(! JoGa.optimizeForTime);
		// A "nothing" option already on disables its items, as its item event does.
		JCheckBoxMenuItem[] dependent = {removeClassesItem, removeMethodsItem, removeFieldsItem, removeByteCodeItem,
			renamePackagesItem, renameClassesItem, renameMethodsItem, renameFieldsItem,
			slotOrderItem, slotWidthItem, livenessItem, constantsItem, deadLocalsItem, timeItem, spaceItem};
		for(int i = 0; i < dependent.length; i++)
			dependent[i].setEnabled(! (i < 4 ? JoGa.noRemove : i < 8 ? JoGa.noRename : JoGa.noCodeOpti));
		
		removeNothingItem.addItemListener(this);
		debugInfoItem.addItemListener(this);
		compressPoolsItem.addItemListener(this);
		
		removeClassesItem.addItemListener(this);
		removeMethodsItem.addItemListener(this);
		removeFieldsItem.addItemListener(this);
		
		mergeClassesItem.addItemListener(this);
		inlineMethodsItem.addItemListener(this);
		
		renameNothingItem.addItemListener(this);
		renamePackagesItem.addItemListener(this);
		renameClassesItem.addItemListener(this);
		renameMethodsItem.addItemListener(this);
		renameFieldsItem.addItemListener(this);
		
		removeByteCodeItem.addItemListener(this);
		noOptimizeItem.addItemListener(this);
		slotOrderItem.addItemListener(this);
		slotWidthItem.addItemListener(this);
		livenessItem.addItemListener(this);
		constantsItem.addItemListener(this);
		deadLocalsItem.addItemListener(this);
		timeItem.addItemListener(this);
		spaceItem.addItemListener(this);
		
		optimizeMenu.add(noOptimizeItem);
		optimizeMenu.addSeparator();
		optimizeMenu.add(slotOrderItem);
		optimizeMenu.add(slotWidthItem);
		optimizeMenu.add(livenessItem);
		optimizeMenu.add(constantsItem);
		optimizeMenu.add(deadLocalsItem);
		optimizeMenu.add(timeItem);
		optimizeMenu.add(spaceItem);
		
		removeMenu.add(removeNothingItem);
		removeMenu.addSeparator();
		removeMenu.add(removeClassesItem);
		removeMenu.add(removeMethodsItem);
		removeMenu.add(removeFieldsItem);
		removeMenu.add(removeByteCodeItem);
		
		renameMenu.add(renameNothingItem);
		renameMenu.addSeparator();
		renameMenu.add(renamePackagesItem);
		renameMenu.add(renameClassesItem);
		renameMenu.add(renameMethodsItem);
		renameMenu.add(renameFieldsItem);
		
		add(debugInfoItem);
		add(compressPoolsItem);
		add(mergeClassesItem);
		add(inlineMethodsItem);
		addSeparator();
		add(removeMenu);
		this.addSeparator();
		add(renameMenu);
		addSeparator();
		add(optimizeMenu);
	}
    
    public void itemStateChanged(ItemEvent evt) {
		ItemSelectable o = evt.getItemSelectable();
		// Any state change other than DESELECTED counts as selected.
		boolean state = true;
		if(evt.getStateChange() == ItemEvent.DESELECTED) {
			state = false;
		} else if(evt.getStateChange() == ItemEvent.SELECTED) {
			state = true;
		}
		if(o == debugInfoItem) {
			JoGa.noDebugInfo = state;
        } else if(o == compressPoolsItem) {
			JoGa.cpcompress = state;
        } else if(o == removeClassesItem) {
			JoGa.rmClasses = state;
			// Each remove or rename change also updates its saved copy, so the choice survives a
			// "nothing" toggle.
			savedRemovalFlags[0] = state;
        } else if(o == removeMethodsItem) {
			JoGa.rmMethods = state;
			savedRemovalFlags[1] = state;
        } else if(o == removeFieldsItem) {
			JoGa.rmFields = state;
			savedRemovalFlags[2] = state;
        } else if(o == mergeClassesItem) {
			JoGa.mgClasses = state;
        } else if(o == inlineMethodsItem) {
			JoGa.inlining = state;
        } else if(o == renamePackagesItem) {
			JoGa.renPackages = state;
			savedRemovalFlags[4] = state;
        } else if(o == renameClassesItem) {
			JoGa.renClasses = state;
			savedRemovalFlags[5] = state;
        } else if(o == renameMethodsItem) {
			JoGa.renMethods = state;
			savedRemovalFlags[6] = state;
        } else if(o == renameFieldsItem) {
			JoGa.renFields = state;
			savedRemovalFlags[7] = state;
        } else if(o == removeByteCodeItem) {
			JoGa.rmByteCode = state;
			savedRemovalFlags[3] = state;
        } else if(o == slotOrderItem) {
			JoGa.optimizeSlotOrder = state;
        } else if(o == slotWidthItem) {
			JoGa.optimizeSlotWidth = state;
        } else if(o == livenessItem) {
			JoGa.analyseLiveness = state;
        } else if(o == constantsItem) {
			JoGa.analyseConstants = state;
        } else if(o == deadLocalsItem) {
			JoGa.optimizeDeadLocals = state;
        } else if(o == timeItem) {
			JoGa.optimizeForTime = state;
			// setSelected on the space item fires its own item event when it changes the item. The
			// flag makes that event skip the space branch; no event, no flag.
			suppressNextChange = spaceItem.isSelected() == state;
			spaceItem.setSelected(! state);
        } else if(o == spaceItem) {
			if(! suppressNextChange) {
				// Selecting space means not optimizing for time. Updating the time item fires its
				// event, which sets the flag and the space item again.
				JoGa.optimizeForTime = ! state;
				timeItem.setSelected(! state);
			} else {
				suppressNextChange = false;
			}
        } else if(o == noOptimizeItem) {
			JoGa.noCodeOpti = state;
			// Disabling the detailed options leaves their flags as they were.
			slotOrderItem.setEnabled(! state);
			slotWidthItem.setEnabled(! state);
			livenessItem.setEnabled(! state);
			constantsItem.setEnabled(! state);
			deadLocalsItem.setEnabled(! state);
			timeItem.setEnabled(! state);
			spaceItem.setEnabled(! state);
        } else if(o == removeNothingItem) {
			JoGa.noRemove = state;
			removeClassesItem.setEnabled(! state);
			removeMethodsItem.setEnabled(! state);
			removeFieldsItem.setEnabled(! state);
			removeByteCodeItem.setEnabled(! state);
			// Turning "remove nothing" on clears the four remove flags but keeps the saved copies.
			// Turning it off restores them, while the check boxes keep showing their choices
			// throughout.
			if(state) {
				JoGa.rmByteCode = false;
				JoGa.rmFields = false;
				JoGa.rmMethods = false;
				JoGa.rmClasses = false;
			} else {
				JoGa.rmClasses = savedRemovalFlags[0];
				JoGa.rmMethods = savedRemovalFlags[1];
				JoGa.rmFields = savedRemovalFlags[2];
				JoGa.rmByteCode = savedRemovalFlags[3];
			}
        } else if(o == renameNothingItem) {
			JoGa.noRename = state;
			renamePackagesItem.setEnabled(! state);
			renameClassesItem.setEnabled(! state);
			renameMethodsItem.setEnabled(! state);
			renameFieldsItem.setEnabled(! state);
			// Same scheme as "remove nothing", using saved slots 4 to 7.
			if(state) {
				JoGa.renFields = false;
				JoGa.renMethods = false;
				JoGa.renClasses = false;
				JoGa.renPackages = false;
			} else {
				JoGa.renPackages = savedRemovalFlags[4];
				JoGa.renClasses = savedRemovalFlags[5];
				JoGa.renMethods = savedRemovalFlags[6];
				JoGa.renFields = savedRemovalFlags[7];
			}
		}
	}
    
}
