/*
 * Stand-in for the IM client's "add to contacts" dialog (the host program that loads this plug-in;
 * not rebuilt). Opening it records it in opened; it shows nothing.
 */
package com.ibm.collaboration.realtime.addpartnerwizard;

import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class AddPartnerToGroupDialog {

	/** The dialogs opened, oldest first. */
	public static final List<AddPartnerToGroupDialog> opened = Collections
			.synchronizedList(new ArrayList<AddPartnerToGroupDialog>());

	public final Shell shell;
	public final Person person;

	public AddPartnerToGroupDialog(Shell shell, Person person) {
		this.shell = shell;
		this.person = person;
	}

	public int open() {
		opened.add(this);
		return 0;
	}
}
