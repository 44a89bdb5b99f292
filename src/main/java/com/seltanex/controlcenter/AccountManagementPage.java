/*
 * Lists account records in an editable table, lets the user create accounts, set passwords and
 * edit fields, and sends the edits back through ControlCenter. The constructor builds the toolbar
 * and table, then asks ControlCenter for the account list; the reply arrives in userList, which
 * refills the inner AccountModel on the Swing event thread. Each cell edit and each password
 * change adds the account to the model's changed set and enables Save Changes. Saving hands that
 * set to ControlCenter.updateUsers and empties it.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class AccountManagementPage extends JPanel
{

	private static final long	serialVersionUID	= 1L;
	/**
	 * Shared with AccountModel, whose constructor reads the signed-in account's permissions from
	 * it; also used to request the account list and to send edits.
	 */
	ControlCenter				controlCenter;
	private JTable				table;

	private AccountModel		model;

	private JButton				saveChangesButton;

	public AccountManagementPage(final ControlCenter cs)
	{
		controlCenter = cs;

		// createGUI builds AccountModel, which reads controlCenter.solarnetAccount, so
		// controlCenter must be set first. The model must also exist before the request below,
		// whose reply reaches userList and then the model.
		createGUI();

		controlCenter.requestSolarnetAccounts();
	}

	@SuppressWarnings("serial")
	private void createGUI()
	{
		JPanel				panel = this;
		AbstractButton		button;

		panel.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		/////////////////////////////////////////////////////////////
		// create a panel to hold the buttons

		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		panel.add(toolbar);

		/////////////////////////////////////////////////////////////
		// create the "new account" button
		//
		button = new JButton(TR.get("Create New"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				model.createNewAccount();
			}
		});
		toolbar.add(button);

		/////////////////////////////////////////////////////////////
		// button to change the password
		//
		button = new JButton(TR.get("Change Password"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{

				// make sure we have a selection
				ListSelectionModel sel = table.getSelectionModel();
				if (sel.isSelectionEmpty())
				{
					ControlCenter.alert("You must select an account to change it's password.");
					return;
				}

				// A selection may have gaps, so each index between the lowest and highest selected
				// is checked: with rows 1 and 3 selected, row 2 is skipped. No row sorter is
				// installed, so a view row index is also the position in userData.
				int startIndex = sel.getMinSelectionIndex();
				int stopIndex = sel.getMaxSelectionIndex();
				for (int i = startIndex; i <= stopIndex; i++)
				{
					if (sel.isSelectedIndex(i))
					{
						// Each selected row gets its own password dialog, one after another.
						model.getNewPassword(i);
					}
				}
			}
		});
		toolbar.add(button);

		/////////////////////////////////////////////////////////////
		// button to save local changes to the server
		//
		button = saveChangesButton = new JButton(TR.get("Save Changes"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				saveChanges();
				// The button stays off until another edit or password change turns it back on.
				saveChangesButton.setEnabled(false);
			}
		});
		toolbar.add(button);
		// Starts disabled because nothing has been edited yet.
		button.setEnabled(false);

		/////////////////////////////////////////////////////////////
		// add flexible glue to push the following button group over
		// to the right side of the panel.
		//
		toolbar.add(Box.createHorizontalGlue());

		/////////////////////////////////////////////////////////////
		// radio button selection of "All" vs "Enabled" to indicate
		// what state to filter.
		//

		ButtonGroup view = new ButtonGroup();

		// All radio button
		button = new JToggleButton(TR.get("All"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{

			}
		});
		toolbar.add(button);
		view.add(button);

		// Enabled radio button
		button = new JToggleButton(TR.get("Enabled"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{

			}
		});
		// Enabled starts selected; the ButtonGroup keeps at most one of the two toggles selected.
		button.setSelected(true);
		toolbar.add(button);
		view.add(button);

		/////////////////////////////////////////////////////////////
		// add a table to hold the account information
		//

		model = new AccountModel();

		table = new JTable(model);

		JScrollPane sp = new JScrollPane(table);
		panel.add(sp);

		// An oversized preferred size makes the scroll pane take whatever room the vertical
		// BoxLayout leaves after the toolbar.
		sp.setPreferredSize(new Dimension(8000, 8000));

	}

	/**
	 * Every changed account is checked before any is sent. One with a null or empty username, such
	 * as a new row never named, stops the save with an alert and leaves the set intact. Otherwise
	 * the whole set goes to updateUsers and is then emptied, so the next save sends only later
	 * edits.
	 */
	private void saveChanges()
	{
		for (MsgUserAccount account : model.changed)
		{
			if (account.username == null || "".equals(account.username))
			{
				ControlCenter.alert(TR.get("Invalid username"));
				return;
			}
		}

		controlCenter.updateUsers(model.changed);

		model.changed.clear();
	}

	public void userList(MsgUserList msg)
	{
		// The list may arrive on a thread other than Swing's, so the rows are replaced and the
		// table event is fired on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				model.setUsers(msg.users);
			}
		});
	}

	/**
	 * Table model over userData, one row per account, with a column layout fixed when it is built.
	 */
	private class AccountModel extends AbstractTableModel
	{
		private static final long		serialVersionUID	= 1L;

		/**
		 * Column headers, added in index order, so labels.get(i) names column i.
		 */
		private ArrayList<String>		labels				= new ArrayList<String>();

		/**
		 * Each index field holds the column of one account field, or -1 when that column is
		 * absent; JTable columns start at 0, so a -1 index never matches in getValueAt or
		 * setValueAt.
		 */
		public int						usernameIndex		= -1;
		public int						enabledIndex		= -1;
		public int						fullnameIndex		= -1;
		public int						emailIndex			= -1;
		public int						createMessagesIndex	= -1;
		public int						scheduleMessagesIndex	= -1;
		public int						configureUnitIndex	= -1;
		public int						createOrganizationsIndex = -1;
		public int						superUserIndex		= -1;
		private int						createAccountsIndex	= -1;

		private ArrayList<MsgUserAccount>	userData			= new ArrayList<MsgUserAccount>();

		/**
		 * Accounts edited since the last save; being a set, it holds an account object edited
		 * twice only once.
		 */
		private HashSet<MsgUserAccount>	changed				= new HashSet<MsgUserAccount>();

		public AccountModel()
		{
			// Columns are numbered in the order added. The first four and Create Accounts always
			// appear; each other permission column appears only when the signed-in account holds
			// that permission. An account that can create messages and configure units, with no
			// other flags, gets Account 0, Enabled 1, Name 2, Email 3, Create Messages 4,
			// Configure Unit 5, Create Accounts 6.
			int index = 0;

			labels.add(TR.get("Account"));
			usernameIndex = index++;

			labels.add(TR.get("Enabled"));
			enabledIndex = index++;

			labels.add(TR.get("Name"));
			fullnameIndex = index++;

			labels.add(TR.get("Email"));
			emailIndex = index++;

			if( controlCenter.solarnetAccount.canCreateMessages )
			{
				createMessagesIndex = index++;
				labels.add(TR.get("Create Messages"));
			}

			if( controlCenter.solarnetAccount.canScheduleMessages )
			{
				scheduleMessagesIndex = index++;
				labels.add(TR.get("Schedule Messages"));
			}

			if( controlCenter.solarnetAccount.canConfigureUnit )
			{
				configureUnitIndex = index++;
				labels.add(TR.get("Configure Unit"));
			}

			labels.add(TR.get("Create Accounts"));
			createAccountsIndex = index++;
			
			if( controlCenter.solarnetAccount.canCreateOrganizations )
			{
				createOrganizationsIndex = index++;
				labels.add(TR.get("Create Organizations"));
			}

			if( controlCenter.solarnetAccount.isSuperUser )
			{
				superUserIndex = index++;
				labels.add(TR.get("Super User"));
			}
		}

		/**
		 * i is a row of userData. Only OK stores the typed password on the account, queues it in
		 * changed and enables Save Changes; Cancel or closing the dialog leaves the account
		 * untouched.
		 */
		public void getNewPassword(int i)
		{
			MsgUserAccount user = userData.get(i);

			JPasswordField pf = new JPasswordField();

			if (JOptionPane.showConfirmDialog(AccountManagementPage.this, new Object[] { "Password for \"" + user.username + "\":", pf }, "New Password", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{
				user.password = new String(pf.getPassword());
				changed.add(user);

				saveChangesButton.setEnabled(true);

				System.out.println("new password set for " + user.username);
			}

		}

		/**
		 * The new account is enabled, has no username yet and goes in row 0. It is not queued in
		 * changed until one of its cells is edited.
		 */
		public void createNewAccount()
		{
			MsgUserAccount acct = new MsgUserAccount();
			acct.enabled = true;

			userData.add(0, acct);

			fireTableRowsInserted(0, 0);
		}

		/**
		 * Replaces every row with the server's list. Arrays.sort reorders the passed array itself
		 * by MsgUserAccount's natural order. Entries already in changed are kept.
		 */
		public void setUsers(MsgUserAccount[] data)
		{
			userData.clear();

			Arrays.sort(data);

			for (MsgUserAccount acct : data)
			{
				userData.add(acct);
			}

			fireTableDataChanged();
		}

		/**
		 * Called after a username edit so the renamed row moves into place; a full data-change
		 * event redraws every row, since any of them may have shifted.
		 */
		public void sortUsers()
		{
			Collections.sort(userData, new Comparator<MsgUserAccount>() {
				@Override
				public int compare(MsgUserAccount t1, MsgUserAccount t2)
				{
					// Rows with a null username, such as a freshly created account, sort first.
					if (t1.username == null) return (t2.username == null) ? 0 : -1;
					if (t2.username == null) return 1;
					return t1.username.compareTo(t2.username);
				}
			});

			fireTableDataChanged();
		}

		@Override
		public int getColumnCount()
		{
			return labels.size();
		}

		@Override
		public int getRowCount()
		{
			return (userData != null) ? userData.size() : 0;
		}

		@Override
		public String getColumnName(int col)
		{
			return labels.get(col);
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return true;
		}

		@Override
		public Class<?> getColumnClass(int col)
		{
			// Columns 0, 2 and 3 are always username, name and email, so they render as text; each
			// other column is a flag shown as a check box.
			if (col == 0 || col == 2 || col == 3)
			{
				return String.class;
			}
			return Boolean.class;
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			if (userData == null) return null;

			MsgUserAccount user = userData.get(row);

			if (col == usernameIndex)return user.username;
			if (col == enabledIndex) return user.enabled;
			if (col == fullnameIndex) return user.fullName;
			if (col == emailIndex) return user.email;
			if (col == createMessagesIndex) return user.canCreateMessages;
			if (col == scheduleMessagesIndex) return user.canScheduleMessages;
			if (col == configureUnitIndex) return user.canConfigureUnit;
			if (col == createAccountsIndex) return user.canCreateAccounts;
			if (col == createOrganizationsIndex) return user.canCreateOrganizations;
			if (col == superUserIndex) return user.isSuperUser;
			
			return null;
		}

		@Override
		public void setValueAt(Object value, int row, int col)
		{
			// The account is fetched before a username edit resorts the rows, so the remaining
			// checks still update that same account even if its row moves. Any edit, even one that
			// keeps the old value, queues the account and enables Save Changes.
			MsgUserAccount user = userData.get(row);
			if (col == usernameIndex)
			{
				user.username = value.toString();
				sortUsers();
			}
			if (col == enabledIndex) user.enabled = (Boolean) value;
			if (col == fullnameIndex) user.fullName = value.toString();
			if (col == emailIndex) user.email = value.toString();
			if (col == createMessagesIndex) user.canCreateMessages = (Boolean) value;
			if (col == scheduleMessagesIndex) user.canScheduleMessages = (Boolean) value;
			if (col == configureUnitIndex) user.canConfigureUnit = (Boolean) value;
			if (col == createAccountsIndex) user.canCreateAccounts = (Boolean) value;
			if (col == createOrganizationsIndex) user.canCreateOrganizations = (Boolean) value;
			if (col == superUserIndex) user.isSuperUser = (Boolean) value;

			changed.add(user);

			saveChangesButton.setEnabled(true);
		}
	}
}
