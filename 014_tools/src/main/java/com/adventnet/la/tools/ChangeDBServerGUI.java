/*
 * Runs a Swing window where the user picks MySQL, PostgreSQL or SQL Server, edits the connection
 * settings, and then tests or saves them. Most of the work happens in initComponents. It builds
 * absolutely positioned widgets, prefills them from ChangeDBServer.getDBDetails for the active
 * database, and wires listeners that re-lay the form when the server type changes. Test and Save
 * both run setVariables, which copies every field into static fields of ChangeDBServer, before
 * calling its connection check or its config update and database creation. SQL Server adds an
 * instance list fetched from the host over UDP and a choice between Windows and SQL Server
 * authentication. Save, Cancel and several failure paths end the process with System.exit.
 */
package com.adventnet.la.tools;

import com.adventnet.la.util.DBServerStatusUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Every widget is a field so that the anonymous listeners in initComponents and the helper methods
 * can show, hide, move and read them. The shared configuration state lives in ChangeDBServer's
 * static fields, not in this frame.
 */
public class ChangeDBServerGUI extends JFrame {

	/**
	 * Read once when the frame is built, defaulting to "fw". It decides which of two help pages
	 * the server-type listener opens when the SQL Server client check fails.
	 */
	String context = System.getProperty("Context", "fw");
    private javax.swing.JComboBox serverType;
    private javax.swing.JComboBox sqlinstance;
    private javax.swing.JLabel note;
    private javax.swing.JLabel sqlinstancelabel;
    private javax.swing.JLabel serverTypeLabel;
    private javax.swing.JLabel addressLabel;
    private javax.swing.JLabel authtypelabel;
    private javax.swing.JLabel dblabel;
    private javax.swing.JLabel domainlabel;
    private javax.swing.JLabel portlabel;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel pwdlabel;
	private JPasswordField password;
    private javax.swing.JTextField serverAddress;
    private javax.swing.JTextField database;
    private javax.swing.JRadioButton winauthtype;
    private javax.swing.JRadioButton sqlauthtype;
    private javax.swing.JTextField domainName;
    private javax.swing.JTextField userName;
    private javax.swing.JTextField port;
    private javax.swing.JToggleButton cancelButton;
    private javax.swing.JToggleButton testButton;
    private javax.swing.JToggleButton saveButton;
    /**
     * Only gets a titled border and is added last with fixed bounds of 350 by 300.
     */
    private JPanel jPanel1 = new JPanel();
    
    public ChangeDBServerGUI()
    {
        initComponents();
    }
    /**
     * Builds the whole form in one pass. It creates the widgets, fills the server-type list
     * according to the license, and registers the server-type listener. It then selects the active
     * database type, which prefills the fields, places each control with a vertical offset that
     * depends on whether SQL Server is active, and finally attaches the auth, Cancel, Test and
     * Save handlers.
     */
    private void initComponents()
    {
        this.serverTypeLabel = new JLabel();
        this.serverType = new JComboBox();
        this.sqlinstance = new JComboBox();
        this.sqlinstancelabel = new JLabel();
        this.addressLabel = new JLabel();
        this.serverAddress = new JTextField();
        this.port = new JTextField();
        this.authtypelabel = new JLabel();
        this.dblabel = new JLabel();
        this.domainlabel = new JLabel();
        this.portlabel = new JLabel();
        this.winauthtype = new JRadioButton();
        this.sqlauthtype = new JRadioButton();
        this.database = new JTextField();
        this.domainName = new JTextField();
        this.userLabel = new JLabel();
        this.note = new JLabel();
        this.userName = new JTextField();
        this.pwdlabel = new JLabel();
        this.password = new JPasswordField();
        this.cancelButton = new JToggleButton();
        this.testButton = new JToggleButton();
        this.saveButton = new JToggleButton();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Database Setup Wizard");
        this.jPanel1.setBorder(BorderFactory.createTitledBorder("Database Setup Wizard"));
        this.serverTypeLabel.setText("Server Type");
        add(this.serverTypeLabel);
        this.serverTypeLabel.setBounds(40, 70, 100, 20);
        // Stays "mysql" if the lookup throws, so the form still opens with MySQL details.
        String activeDB = "mysql";
		try {
			activeDB = DBServerStatusUtil.getActiveDatabaseName();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The license type decides whether SQL Server is offered here and, further down, whether
		// the active database name is used as is.
		String licenseType = ChangeDBServer.getLicenseType();
        ArrayList serverTypeList = new ArrayList();
        serverTypeList.add("Mysql Server");
        serverTypeList.add("PostgreSQL Server");
        // SQL Server is listed for every license type except "Professional-NG" and "Free Edition";
        // the same test is repeated when choosing the initial selection.
        if(!"Professional-NG".equals(licenseType) && !"Free Edition".equals(licenseType)) {
                serverTypeList.add("SQL Server");
        }
        // Copies the list into a String array because DefaultComboBoxModel is built from an array
        // here; with two entries the array is {"Mysql Server", "PostgreSQL Server"}.
        int size = serverTypeList.size();
        String serverTypeArr[] = new String[size];
        for (int i = 0; i < size; i++) {
            serverTypeArr[i] = (String) serverTypeList.get(i);
        }
        this.serverType.setModel(new DefaultComboBoxModel(serverTypeArr));
        add(this.serverType);
        this.serverType.setBounds(180, 70, 180, 24);
        // Runs whenever the selected server type changes, including the programmatic selection
        // further down. It loads the stored details for that type, switches which controls are
        // visible, and moves the controls between the SQL Server layout and the shorter layout.
        this.serverType.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent evt){
               HashMap hash = null;
               String stype = serverType.getSelectedItem().toString();
               try
               {
                   // Builds server.home plus a "logs" directory path; mkdir creates only that last
                   // directory, and it does so before the SQL Server client check logs anything.
                   String logLoc = (System.getProperty("server.home")+File.separator+"logs"+File.separator);
                   File logsDir = new File(logLoc); 
                   if(!logsDir.exists()) {
                	   logsDir.mkdir();
                   }
                   if ("SQL Server".equals(stype)) {
                	   // Anything other than the exact string "BCP OK" is treated as a failure
                	   // message. The message is logged and shown, and the process then exits
                	   // before any SQL Server details are loaded.
                	   String alertMsg = ChangeDBServer.checkBCPFiles();
                	   System.out.println("GUI BCP message...........:"+alertMsg);
                       if (!"BCP OK".equals(alertMsg)) {
                    	   ChangeDBServer.logger.warning("checkBCPFiles returned:"+alertMsg);
                           JOptionPane.showMessageDialog(null, alertMsg, "BCP Alert Message",JOptionPane.WARNING_MESSAGE);
                           // When the message mentions SQL Native Client, a help page is opened
                           // through rundll32 before exiting; the Context property chooses which
                           // page.
                           if(alertMsg.indexOf("SQL Native Client") != -1){
                                                if ("fw".equals(context)) {
                        	               Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://docs.example/products/firewall/help/appendix/configure-mssql-database.html");
                                                } else {
                        	                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://docs.example/products/eventlog/help/appendix/config-mssql-database.html");
                        	           }
                           }
                           System.out.println(alertMsg);
                           System.exit(0);
                       }
                       // Loads the stored SQL Server settings; the USER and DOMAIN_NAME entries
                       // choose the authentication mode shown below.
                       hash = ChangeDBServer.getDBDetails("mssql");
                       String domain = (String) hash.get("DOMAIN_NAME");
                       boolean domainStatus = false;
                       // No stored user, or a blank one, selects Windows authentication with
                       // single sign-on and hides the credential fields. A stored user with a
                       // domain also selects Windows authentication but shows the domain field and
                       // clears the SSO flag. A stored user without a domain selects SQL Server
                       // authentication.
                       if((hash.get("USER") == null) || (hash.get("USER").toString().trim().equals("")) ) 
                       {
                    	    winauthtype.setSelected(true);
                            sqlauthtype.setSelected(false);       
                    	    userLabel.setVisible(false);
                            userName.setVisible(false);
                            pwdlabel.setVisible(false);
                            password.setVisible(false);
                            domainStatus = false;
                            ChangeDBServer.isMssqlSSO = true;
                       } else if( domain != null) 
                       {
                           winauthtype.setSelected(true);
                           sqlauthtype.setSelected(false);       
                           domainStatus = true;
                           ChangeDBServer.isMssqlSSO = false;
                       } else {
                    	   sqlauthtype.setSelected(true);
                       }
                       
                       // The instance list, the auth choice and the note are shown; the domain row
                       // is shown only when domainStatus was set above.
                       sqlinstance.setVisible(true);
                       sqlinstancelabel.setVisible(true);
                       authtypelabel.setVisible(true);
                       winauthtype.setVisible(true);
                       sqlauthtype.setVisible(true);
                       domainlabel.setVisible(domainStatus);
                       domainName.setVisible(domainStatus);
                       note.setVisible(true);
                       
                       // Moves each control 60 pixels down to make room for the instance list at y
                       // 180 to 234. The absolute bounds that follow then fix the SQL Server
                       // layout: database at y 240, auth label at 270, radio buttons at 300,
                       // domain or user at 330, password at 360, buttons at 390 and the note at
                       // 420.
                       authtypelabel.setLocation((int)authtypelabel.getLocation().getX(), (int)authtypelabel.getLocation().getY() + 60);
                       winauthtype.setLocation((int)winauthtype.getLocation().getX(), (int)winauthtype.getLocation().getY() + 60);
                       sqlauthtype.setLocation((int)sqlauthtype.getLocation().getX(), (int)sqlauthtype.getLocation().getY() + 60);
                       dblabel.setLocation((int)dblabel.getLocation().getX(), (int)dblabel.getLocation().getY() + 60);
                       database.setLocation((int)database.getLocation().getX(), (int)database.getLocation().getY() + 60);
                       domainlabel.setLocation((int)domainlabel.getLocation().getX(), (int)domainlabel.getLocation().getY() + 60);
                       domainName.setLocation((int)domainName.getLocation().getX(), (int)domainName.getLocation().getY() + 60);
                       userLabel.setLocation((int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY() + 60);
                       userName.setLocation((int)userName.getLocation().getX(), (int)userName.getLocation().getY() + 60);
                       pwdlabel.setLocation((int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY() + 60);
                       password.setLocation((int)password.getLocation().getX(), (int)password.getLocation().getY() + 60);
                       saveButton.setLocation((int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY() + 60);
                       cancelButton.setLocation((int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY() + 60);
                       testButton.setLocation((int)testButton.getLocation().getX(), (int)testButton.getLocation().getY() + 60);
                       note.setLocation((int)note.getLocation().getX(), (int)note.getLocation().getY() + 60);
                       
                       dblabel.setBounds(40,240,110,15);
                       database.setBounds(180,240,180,19);
                       authtypelabel.setBounds(40,270,110,15);
                       winauthtype.setBounds(35,300,170,15);
                       sqlauthtype.setBounds(210,300,180,15);
                       domainlabel.setBounds(40,330,110,15);
                       domainName.setBounds(180,330,180,19);
                       // The user name row uses the same y 330 as the domain row.
                       userLabel.setBounds(40, 330, 110, 15);

                       userName.setBounds(180, 330, 180, 19);

                       pwdlabel.setBounds(40, 360, 110, 15);

                       password.setBounds(180, 360, 180, 19);

                       cancelButton.setBounds(190,390,80,25);

                       testButton.setBounds(280,390,80,25);
        
                       saveButton.setBounds(100,390,80,25);                       
                       note.setBounds(40,420,300,25);
                   }
                   else
                   {
                       // Only the two listed types load details here; any other label leaves hash
                       // null.
                       if ("Mysql Server".equals(stype)) {
                           hash = ChangeDBServer.getDBDetails("mysql");
                       }else if ("PostgreSQL Server".equals(stype)) {
                           hash = ChangeDBServer.getDBDetails("postgres");
                       }
                       // MySQL and PostgreSQL use plain user and password login, so the instance
                       // list, the auth choice and the domain row are hidden and the credential
                       // fields are shown.
                       sqlinstance.setVisible(false);
                       sqlinstancelabel.setVisible(false);
                       authtypelabel.setVisible(false);
                       winauthtype.setVisible(false);
                       sqlauthtype.setVisible(false);
                       domainlabel.setVisible(false);
                       domainName.setVisible(false);
                       userLabel.setVisible(true);
                       userName.setVisible(true);
                       pwdlabel.setVisible(true);
                       password.setVisible(true);
                       note.setVisible(true);
                       
                       // Moves the controls back up 60 pixels. The absolute bounds then give the
                       // short layout: database at 180, user at 210, password at 240, buttons at
                       // 270 and the note at 320.
                       database.setLocation((int)database.getLocation().getX(), (int)database.getLocation().getY() - 60);
                       dblabel.setLocation((int)dblabel.getLocation().getX(), (int)dblabel.getLocation().getY() - 60);
                       userLabel.setLocation((int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY() - 60);
                       userName.setLocation((int)userName.getLocation().getX(), (int)userName.getLocation().getY() - 60);
                       pwdlabel.setLocation((int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY() - 60);
                       password.setLocation((int)password.getLocation().getX(), (int)password.getLocation().getY() - 60);
                       saveButton.setLocation((int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY() - 60);
                       cancelButton.setLocation((int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY() - 60);
                       testButton.setLocation((int)testButton.getLocation().getX(), (int)testButton.getLocation().getY() - 60);
                       note.setLocation((int)note.getLocation().getX(), (int)note.getLocation().getY());
                       
                       dblabel.setBounds(40,180,110,15);
                       database.setBounds(180,180,180,19);
 
                       userLabel.setBounds(40, 210, 110, 15);
                       
                       userName.setBounds(180, 210, 180, 19);

                       pwdlabel.setBounds(40, 240, 110, 15);
                       
                       password.setBounds(180, 240, 180, 19);

                       cancelButton.setBounds(190,270,80,25);
 
                       testButton.setBounds(280,270,80,25);
         
                       saveButton.setBounds(100,270,80,25); 
                       note.setBounds(40,320,300,25);
                   }
               }
               catch (java.lang.Exception e)
               {
            	   e.printStackTrace();
               }
               // Runs after the try block whichever branch was taken, overwriting the fields with
               // the loaded host, port and database. A missing USER or PASSWORD becomes an empty
               // field.
               serverAddress.setText(hash.get("HOST").toString());
               port.setText(hash.get("PORT").toString());
               database.setText(hash.get("DATABASE").toString());
               if ("SQL Server".equals(stype)) {
            	   // The domain field is refreshed only for SQL Server, so it keeps its last value
            	   // when another type is chosen.
            	   domainName.setText((String) hash.get("DOMAIN_NAME"));
               }
               userName.setText(hash.get("USER") == null ? "" : hash.get("USER").toString());
               password.setText(hash.get("PASSWORD") == null ? "" : hash.get("PASSWORD").toString());
           }
        });
        // Decides which entry the combo box starts on, mapping the internal database names to the
        // labels used in the list.
        HashMap hash = null;
        String stype = null;
        try
        {
        	// Under a restricted license only "mysql" and "postgres" are carried over; any other
        	// active name leaves stype null.
        	if("mysql".equals(activeDB)) {
        		stype = "mysql";
        	}else if("postgres".equals(activeDB)) {
        		stype = "postgres";
        	}
        	// With an unrestricted license, the active name is taken directly and may be "mssql",
        	// which maps to the SQL Server entry.
        	if(!"Professional-NG".equals(licenseType) && !"Free Edition".equals(licenseType)) {
        		stype = DBServerStatusUtil.getActiveDatabaseName();
        	}
            // These details prefill the host, port, database, domain, user and password fields
            // further down.
            hash = ChangeDBServer.getDBDetails(stype);
            // Converts the internal name into the combo label. From here on, stype holds the
            // label, and the later "SQL Server" checks in this method depend on that.
            if ("mysql".equals(stype)) {
                stype = "Mysql Server";
                this.sqlinstance.setVisible(false);
                this.sqlinstancelabel.setVisible(false);
            }
            else if ("mssql".equals(stype)) {
                stype = "SQL Server";
                this.sqlinstance.setVisible(true);
                this.sqlinstancelabel.setVisible(true);
            }else if ("postgres".equals(stype)) {
                stype = "PostgreSQL Server";
                this.sqlinstance.setVisible(false);
                this.sqlinstancelabel.setVisible(false);
            }
            // The server-type listener is already registered, so selecting the item here also runs
            // it and applies that type's details and layout.
            this.serverType.setSelectedItem(stype);
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
       
        this.addressLabel.setText("Host Name");
        add(this.addressLabel);
        this.addressLabel.setBounds(40, 120, 110, 15);
        
        // Prefilled from the initial load so the field has a value even before any listener fills
        // it.
        this.serverAddress.setText(hash.get("HOST").toString());
        add(this.serverAddress);
        this.serverAddress.setBounds(180, 120, 180, 19);
        // When the host field loses focus with SQL Server selected, the host is asked for its
        // instances and the list is rebuilt. The first entry is then applied, because replacing
        // the model does not run the instance listener.
        this.serverAddress.addFocusListener(new FocusAdapter(){
           public void focusLost(FocusEvent evt) 
           {
               String stype = serverType.getSelectedItem().toString();
               if ("SQL Server".equals(stype)) {
            	   // Each entry has the form "server;instance;port". When the lookup fails, the
            	   // list is empty, getSelectedItem returns null, and the fields are left
            	   // unchanged.
            	   sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
                   if (sqlinstance.getSelectedItem() != null) 
                   {
                       String instance_details = sqlinstance.getSelectedItem().toString();
                       String[] values = instance_details.split(";");
                       // The host is replaced by the server name the instance reported. The port
                       // is set only when the entry has a third part, so an entry such as
                       // "HOST1;SQLEXPRESS" leaves the port as typed.
                       serverAddress.setText(values[0]);
                       if (values.length > 2) {
                           port.setText(values[2]);
                       }
                   }
                }
           }
          
        });
        
        add(portlabel);
        this.portlabel.setText("Port");
        this.portlabel.setBounds(40, 150, 110, 15);
        
        add(port);
        this.port.setBounds(180, 150, 180, 19);
        // Prefilled from the details loaded for the initial server type.
        this.port.setText(hash.get("PORT").toString());
        
        add(portlabel); 
        this.portlabel.setText("Port");
        this.portlabel.setBounds(40, 150, 110, 15);
        
        add(this.sqlinstancelabel);
        this.sqlinstancelabel.setText("Available SQL Server Instances");
        this.sqlinstancelabel.setBounds(40, 180, 420, 24);
        
        add(this.sqlinstance);
        this.sqlinstance.setBounds(40, 210, 320, 24);
        // Choosing an instance copies its server name into the host field and, when present, its
        // TCP port. For example, "HOST1;SQLEXPRESS;1433" sets the host to HOST1 and the port to
        // 1433.
        this.sqlinstance.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                String instance_details = sqlinstance.getSelectedItem().toString();
                String[] values = instance_details.split(";");
                serverAddress.setText(values[0]);
                if (values.length > 2) {
                    port.setText(values[2]);
                }
            }
        });
        // For SQL Server, the database and auth rows start 60 pixels lower so they clear the
        // instance list. For example, the database row is placed at 240 instead of 180.
        int inc = 0;
        if ("SQL Server".equals(stype)) {
            inc = 60;
        }
        this.dblabel.setText("Database Name");
        add(this.dblabel);
        this.dblabel.setBounds(40,180 + inc,110,15);
        this.database.setEditable(true);
        this.database.setText(hash.get("DATABASE").toString());
        add(this.database);
        this.database.setBounds(180,180 + inc,180,19);
        
        this.authtypelabel.setText("Connect Using:");
        add(this.authtypelabel);
        this.authtypelabel.setBounds(40,210 + inc,110,15);
        
        this.winauthtype.setText("Windows Authentication");
        add(this.winauthtype);
        this.winauthtype.setBounds(35,240 + inc,170,15);
        
        this.sqlauthtype.setText("SQL Server Authentication");
        add(this.sqlauthtype);
        this.sqlauthtype.setBounds(210,240 + inc,180,15);
        
        this.domainlabel.setText("Domain Name");
        this.domainlabel.setBounds(40,270 + inc,110,15);
        add(this.domainlabel);
        // Cast rather than toString, so a missing DOMAIN_NAME leaves the field empty without
        // throwing.
        this.domainName.setText((String) hash.get("DOMAIN_NAME"));
        this.domainName.setBounds(180,270 + inc,180,19);
        add(this.domainName);
        // Switches the offset to 120 for the user, password and button rows, so SQL Server places
        // them at 330, 360 and 390. This matches the bounds the server-type listener uses; with an
        // offset of 0 they sit at 210, 240 and 270.
        if ("SQL Server".equals(stype)) {
            inc = 120;
            note.setBounds(30,420,350,35);
        }else
        {
            note.setBounds(30,320,350,35);
        }
        // Choosing Windows authentication sets both static flags in ChangeDBServer, hides the
        // credentials and the domain row, and unselects the other radio button. The buttons are
        // not in a ButtonGroup, so each listener keeps them exclusive by hand.
        this.winauthtype.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent evt){
               winauthtype.setSelected(true);
               ChangeDBServer.isWindowsAuthentication = true;
               ChangeDBServer.isMssqlSSO = true;
               userLabel.setVisible(false);
               pwdlabel.setVisible(false);
               password.setVisible(false);
               userName.setVisible(false);
               sqlauthtype.setSelected(false);
               domainlabel.setVisible(false);
               domainName.setVisible(false);
           }
        });
        // Choosing SQL Server authentication clears the Windows flag and shows the user and
        // password fields. It leaves isMssqlSSO as it was.
        this.sqlauthtype.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt){
                sqlauthtype.setSelected(true);
                ChangeDBServer.isWindowsAuthentication = false;
                userLabel.setVisible(true);
                pwdlabel.setVisible(true);
                password.setVisible(true);
                userName.setVisible(true);
                winauthtype.setSelected(false);
                domainlabel.setVisible(false);
                domainName.setVisible(false);
            }
        });
        this.userLabel.setText("User Name");
        add(this.userLabel);
        this.userLabel.setBounds(40, 210 + inc, 110, 15);
        
        add(this.userName);
        // A missing USER or PASSWORD is shown as an empty field instead of throwing.
        this.userName.setText(hash.get("USER") == null ? "" : hash.get("USER").toString());
        this.userName.setBounds(180, 210 + inc, 180, 19);
        
        add(this.note);
        this.note.setText("<html>NOTE: If you are not restoring your data, kindly delete the ES/Data folder.<html>");
                
        this.pwdlabel.setText("Password");
        add(pwdlabel);
        this.pwdlabel.setBounds(40, 240 + inc, 110, 15);
        
        add(this.password);
        this.password.setText(hash.get("PASSWORD") == null ? "" : hash.get("PASSWORD").toString());
        this.password.setBounds(180, 240 + inc, 180, 19);
        
        cancelButton.setText("Cancel");
        add(cancelButton);
        cancelButton.setBounds(190, 270 + inc, 80, 25);
        // A mouse click on Cancel exits the whole process without saving anything.
        cancelButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt){
                System.exit(0);
            }
        });
        // Releasing Enter or Space while Cancel has focus exits.
        cancelButton.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                int keycode = e.getKeyCode();
                if ((keycode == 10) || (keycode == 32)) {
                    System.exit(0);
                }
            }
        });
        testButton.setText("Test");
        add(testButton);
        testButton.setBounds(280, 270 + inc, 80, 25);
        // A mouse release on Test validates the form first and only runs the connection check when
        // every field passes.
        testButton.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                evt.getButton();
                if (validateDatabaseEntries())
                    doCheckDBOperation();
            }
        });
        // Releasing Enter or Space while Test has focus runs the connection check.
        testButton.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                int keycode = e.getKeyCode();
                if ((keycode == 10) || (keycode == 32)) {
                    doCheckDBOperation();
                }
            }
        });
        saveButton.setText("Save");
        add(saveButton);
        saveButton.setBounds(100, 270 + inc, 80, 25);
        // Save does its own validation inside doSaveDBOperation, so both the click and the key
        // path check the form before writing anything.
        saveButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                doSaveDBOperation();
            }
        });
        saveButton.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                int keycode = e.getKeyCode();
                if ((keycode == 10) || (keycode == 32)) {
                    doSaveDBOperation();
                }
            }
        });
        add(this.jPanel1);
        this.jPanel1.setBounds(0, 0, 350, 300);
    }
    
    /**
     * Checks the fields in a fixed order (host, port, database, then user name) and reports only
     * the first failure in an error dialog. The user name may be blank only with Windows
     * authentication under SQL Server. Port is parsed as an integer only after all other checks
     * pass, so "14a3" is rejected here with the port message.
     */
    private boolean validateDatabaseEntries()
    {
        String stype = this.serverType.getSelectedItem().toString();
        boolean validation = true;
        String sname = this.serverAddress.getText();
        String sport = this.port.getText();
        String db = this.database.getText();
        String uname = this.userName.getText();
        String err = "";
        boolean isWindowsAuthentication = isWindowsAuthentication(stype);
        if(sname.trim().equals("")) {
            err = "Please enter the valid server address !!!";
            validation = false;
        }else if(sport.trim().equals("")) {
            err = "Please enter the valid server port !!!";
            validation = false;
        }else if(db.trim().equals("")) {
            err = "Please enter the valid database !!!";
            validation = false;
        }else if(!isWindowsAuthentication && uname.trim().equals("")) {
            err = "Please enter the valid Username !!!";
            validation = false;
        }else {
            try {
                Integer.parseInt(sport);
            }catch(Exception e) {
                err = "Please enter the valid server port !!!";
                validation = false;
            }
        }
        if(!validation) {
                JOptionPane.showMessageDialog(null, err,"Close", JOptionPane.ERROR_MESSAGE);
        }
        return validation;
    }
    
    /**
     * On success, the process exits after the dialogs are dismissed. On any exception, it logs and
     * returns, leaving the window open so the user can correct the settings.
     */
    private void doSaveDBOperation()
    {
        String stype = this.serverType.getSelectedItem().toString();
        if (validateDatabaseEntries())
            try
            {
                // Runs first so that ChangeDBServer's fields hold the current form values when the
                // config update and database creation run.
                setVariables(stype);
                ChangeDBServer.updateDBConfigFile();
                // Shows whatever message createDB returns before the success dialog.
                JOptionPane.showMessageDialog(null, ChangeDBServer.createDB());
                JOptionPane.showMessageDialog(null, stype+" configured successfully.");
                ChangeDBServer.logger.info(stype+" configured successfully.");
                System.exit(0);
            }
            catch (java.lang.Exception ex)
            {
                ex.printStackTrace();
                ChangeDBServer.logger.warning(ex.getMessage());
            }
    }
    /**
     * Copies the form into ChangeDBServer and asks whether the server is running. "yes" leads to a
     * success dialog; any other value is shown as the message. If the call throws, the dialog
     * shows "no".
     */
    private void doCheckDBOperation()
    {
        String sType = this.serverType.getSelectedItem().toString();
        setVariables(sType);
        String running = "no";
        try
        {
            running = ChangeDBServer.isDBServerRunning();
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
        }
        if ("yes".equals(running))
        {
            if ("SQL Server".equals(sType)) {
                // For SQL Server, the client and language checks run before "Connection
                // Established." is shown, and a failed client check exits before that dialog.
                sqlServerValidation();
            }
            JOptionPane.showMessageDialog(null, "Connection Established.");
        }
        else
        {
            JOptionPane.showMessageDialog(null, running);
        }
    }
    
    // Asks the SQL Server Browser service (UDP 1434) on the host for its instances,
    // returned as "server;instance;tcpPort" entries.
    private Object[] getNamedInstance(String hostName)
    {
        // The reply is read into this 1024-byte buffer; any reply beyond that length is cut off
        // when received.
        byte[] bytBuffer = new byte[1024];
        DatagramSocket ds = null;
        try
        {
            ds = new DatagramSocket();
            // Waits up to 6 seconds for the reply; a timeout is reported in a dialog and produces
            // an empty list.
            ds.setSoTimeout(6000);
            InetAddress iadd = InetAddress.getByName(hostName);
            // Connecting the socket means a closed port can surface as PortUnreachableException,
            // which gets its own explanatory dialog.
            ds.connect(iadd, 1434);
            byte[] msg = { 2 };
            DatagramPacket dp = new DatagramPacket(msg, msg.length);
            ds.send(dp);
            DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
            ds.receive(dpr);
        }
        catch (PortUnreachableException ure)
        {
            String msg = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
            msg = msg + "1) SQL server is not installed in " + hostName + "\n";
            msg = msg + "2) There is a firewall blocking port 1434 on the server\n";
            msg = msg + "3) If you are using SQL Server 2005, Please start the 'SQL Server Browser' from the Services\n";
            JOptionPane.showMessageDialog(null, msg);
        }
        catch (UnknownHostException uhe)
        {
            System.out.println("Unknown host : " + hostName);
            JOptionPane.showMessageDialog(null, "Unknown host : " + hostName);
        }
        catch (SocketTimeoutException ste)
        {
            JOptionPane.showMessageDialog(null, "Socket Time out while fetching the database instances from host : " + hostName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the socket on every path, including the error paths that fall through to
            // parsing.
            if (ds != null) {
                ds.close();
            }
        }

        // The buffer is decoded even after a failure. Unused bytes are zero, and trim removes
        // them, so with no reply every record is blank and the method returns an empty array.
        String instances = new String(bytBuffer);
        
        // Records for separate instances are divided by ";;", and blank records are skipped.
        String[] instance = instances.split(";;");
        int len = instance.length;
        Vector v = new Vector();
        for (int i = 0; i < len; i++)
        {
            if (!instance[i].trim().equals(""))
            {
                // Inside a record, keys and values alternate, separated by ";". The loop steps by
                // two and reads the value that follows each key.
                String[] temp = instance[i].split(";");
                int l = temp.length;
                String val = "";
                for (int j = 0; j < l; j += 2) {
                    // Uses indexOf instead of equals, so a key still matches when other characters
                    // come before it in the same token.
                    if (temp[j].indexOf("ServerName") >= 0) {
                        val = val + temp[(j + 1)].trim() ;
                    } else if (temp[j].indexOf("InstanceName") >= 0) {
                        val = val + ";" + temp[(j + 1)].trim();
                    } else if (temp[j].indexOf("tcp") >= 0) {
                        val = val + ";" + temp[(j + 1)].trim();
                    }
                }
                // The result follows the key order, for example "HOST1;SQLEXPRESS;1433" for
                // ServerName HOST1, InstanceName SQLEXPRESS and tcp 1433. This is the format the
                // instance listener and setVariables split on ";".
                v.add(val);
            }
        }
        return v.toArray();
    }
    
    /**
     * Runs only after a successful SQL Server connection test. A failed BCP query check shows the
     * message, opens the matching help page and exits. A server language other than us_english
     * prompts for a new login, which doCreateUser creates and switches the form to.
     */
    private void sqlServerValidation()
    {
        String bcpMsg = ChangeDBServer.checkBCPQuery();
        if (!"BCP OK".equals(bcpMsg))
        {
            JOptionPane.showMessageDialog(null, bcpMsg, "BCP Alert Message", 2);
            try
            {
                String context = System.getProperty("Context", "fw");
                if ("fw".equals(context)) {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://docs.example/products/firewall/help/appendix/mssql-remote-connections-config.html");
                }
                else {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://docs.example/products/eventlog/help/appendix/mssql-remote-connections-config.html");
                }
            }
            catch (Exception e) {}
            System.exit(0);
        }
        String language = ChangeDBServer.getLanguague();
        if (!"us_english".equals(language))
        {
            JOptionPane.showMessageDialog(null, new StringBuilder().append("Your SQL Server install language is non US English.\n").append("Please specify new username and password\n ").append("for this application to access your SQL Server").toString(), "SQL Server Language Alert", 2);

            // Both prompts return null if cancelled; the values are passed on to doCreateUser as
            // they are.
            String newUser = JOptionPane.showInputDialog(null, "UserName : ", "SQL Server Create Login", 2);
            String newPwd = JOptionPane.showInputDialog(null, "Password : ", "SQL Server Create Login", 2);
            doCreateUser(newUser, newPwd);
        }
    }
    /**
     * Copies every form field into ChangeDBServer's static fields, mapping the combo label to
     * "mysql", "mssql" or "postgres" (any label other than the two SQL ones counts as "mysql"). It
     * also derives the instance name and the BCP server name from the selected instance entry.
     */
    private void setVariables(String sType)
    {
        String serverName = this.serverAddress.getText();
        ChangeDBServer.dbType = "mysql";
        if ("SQL Server".equals(sType)) 
            ChangeDBServer.dbType = "mssql";
        else if("PostgreSQL Server".equals(sType))
        	ChangeDBServer.dbType = "postgres";
        ChangeDBServer.dbServerName = serverName;
        ChangeDBServer.dbPort = this.port.getText();
        ChangeDBServer.dbName = this.database.getText();
        ChangeDBServer.domainName = this.domainName.getText();
        ChangeDBServer.dbUserName = this.userName.getText();
        ChangeDBServer.dbPassword = this.password.getText();
        ChangeDBServer.isWindowsAuthentication = isWindowsAuthentication(sType);
        String iname = "";
        try
        {
            String instance_details = this.sqlinstance.getSelectedItem().toString();
            String[] instance_details_arr = instance_details.split(";");
            // The instance is the second ";" field of the selected entry, and MSSQLSERVER is
            // stored as an empty name. If the list is empty or the entry has no second field, the
            // exception is swallowed and the name stays empty.
            iname = "MSSQLSERVER".equals(instance_details_arr[1]) ? "" : instance_details_arr[1];
        }
        catch (Exception e) {}
        ChangeDBServer.dbInstanceName = iname;
        // An empty instance gives just the host, while "db1" with instance "SQLEXPRESS" gives
        // "db1\SQLEXPRESS".
        ChangeDBServer.dbBcpServerName = ("".equals(iname) ? serverName : new StringBuilder().append(serverName).append("\\").append(iname).toString());
    }
    /**
     * Windows authentication can only be true for SQL Server. It is true when the Windows radio
     * button is selected, because getSelectedObjects returns null for an unselected button.
     */
    private boolean isWindowsAuthentication(String stype)
    {
        boolean isWindowsAuthentication = false;
        if ("SQL Server".equals(stype))
        {
            Object[] authType = this.winauthtype.getSelectedObjects();
            if (authType != null) {
                isWindowsAuthentication = true;
            }
        }
        return isWindowsAuthentication;
    }
    
    /**
     * Creates the login through ChangeDBServer and then switches the form to SQL Server
     * authentication with the new credentials filled in. A following Test or Save then sends those
     * credentials through setVariables.
     */
    private void doCreateUser(String newUser, String newPwd)
    {
        ChangeDBServer.createUser(newUser, newPwd);
        this.winauthtype.setSelected(false);
        this.sqlauthtype.setSelected(true);
        this.domainlabel.setVisible(false);
        this.domainName.setVisible(false);
        this.userName.setText(newUser);
        this.password.setText(newPwd);
    }
  
    /**
     * Builds the frame, places it at 300,200 with a size of 420 by 500 to fit the SQL Server
     * layout down to the note at y 420, and shows it.
     */
    public static void main(String[] args)
    {
        ChangeDBServerGUI obj = new ChangeDBServerGUI();
        obj.setLocation(300, 200);
        obj.setSize(420, 500);
        obj.setVisible(true);
    }
}
