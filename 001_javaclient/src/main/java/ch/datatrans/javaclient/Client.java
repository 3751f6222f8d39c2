package ch.datatrans.javaclient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The connection client class. An instance of this class is created inside
 * application code (implementing the client-server application logic).
 * <p>
 * Results are returned in a {@link ClientData} container object.
 * 
 */
public class Client
{
  private static final int MIN_TIMEOUT_IN_MSEC = 5000;
  private static final int MAX_TIMEOUT_IN_MSEC = 36000;
  private static final int PROCESS_AUTHORIZATION = 1;
  private static final int PROCESS_SETTLEMENT = 2;
	protected String amount;
	protected String entryType;
	protected String cardNo;
	protected String expYear;
	protected String expMonth;
	protected String cvv;
	protected String merchantId;
	protected String transType;
	protected String clientRef;
	protected String reqType;
	protected String currency;
	protected String authCode;
  protected String logPath;
  protected String primIP;
  protected String backupIP;
  protected String primPort;
  protected String backupPort;

  // 3D Secure fields
  protected String s3dSecure;
  protected String xid;
  protected String cavv;
  protected String eci;

	// response fields
	protected String respMsg;
	protected String respCode;
  protected String trxNumber;

	// connection settings
	private int timeout;
  private boolean is3dProcess;
  
  private int processType;

  private final int getProcessType()
  {
    return processType;
  }

  private final void setProcessType(int processType)
  {
    this.processType = processType;
  }

  public String getAmount()
	{
		return amount;
	}

  public void setAmount(String tmpAmount)
  {
    amount = tmpAmount;
  }

  public String getEntryType()
  {
    return entryType;
  }

  public void setEntryType(String arg)
  {
    entryType = arg;
  }

  public String getCardNo()
  {
    return cardNo;
  }

  public void setCardNo(String tmpCardNo)
  {
    cardNo = tmpCardNo;
  }

  public String getExpYear()
  {
    return expYear;
  }

  public void setExpYear(String arg)
  {
    expYear = arg;
  }

  public String getExpMonth()
  {
    return expMonth;
  }

  public void setExpMonth(String arg)
  {
    expMonth = arg;
  }

  public String getCvv()
  {
    return cvv;
  }

  public void setCvv(String arg)
  {
    cvv = arg;
  }

  public String getMerchantId()
  {
    return merchantId;
  }

  public void setMerchantId(String tmpTUN)
  {
    merchantId = tmpTUN;
  }

  public String getTransType()
  {
    return transType;
  }

  public void setTransType(String arg)
  {
    transType = arg;
  }

  public String getClientRef()
  {
    return clientRef;
  }

  public void setClientRef(String arg)
  {
    clientRef = arg;
  }

  public String getReqType()
  {
    return reqType;
  }

  public void setReqType(String arg)
  {
    reqType = arg;
  }

  public String getCurrency()
  {
    return currency;
  }

  public void setCurrency(String arg)
  {
    currency = arg;
  }

	public String getAuthCode()
	{
		return authCode;
	}

  public void setAuthCode(String arg)
  {
    authCode = arg;
  }  
  
  public String getLogPath()
  {
    return logPath;
  }
  
  public void setLogPath(String arg)
  {
    logPath = arg;
  }  
  
  public String getPrimIP()
  {
    return primIP;
  }
  
  public void setPrimIP(String arg)
  {
    primIP = arg;
  }  
  
  public String getBackupIP()
  {
    return backupIP;
  }
  
  public void setBackupIP(String arg)
  {
    backupIP = arg;
  }  
  
  public String getPrimPort()
  {
    return primPort;
  }
  
  public void setPrimPort(String arg)
  {
    primPort = arg;
  }
  
  public String getBackupPort()
  {
    return backupPort;
  }
  
  public void setBackupPort(String arg)
  {
    backupPort = arg;
  }
  
  /**
   * Returns the <code>3dSecure indicator</code> used during the transaction
   * process.
   * <p>
   * Accepted values are: <code>"Y"</code>, <code>"A"</code> or <code>"U"</code>.
   * 
   * @return <code>3dSecure indicator</code> used during process
   */
  public String get3dSecure()
  {
    return s3dSecure;
  }

  /**
   * Sets the <code>3dSecure indicator</code> used during the transaction
   * process and marks the process as a 3D Secure one.
   * <p>
   * Accepted values are: <code>"Y"</code>, <code>"A"</code> or <code>"U"</code>.
   * 
   * @param arg
   *            <code>3dSecure indicator</code> used during process
   */
  public void set3dSecure(String arg)
  {
    s3dSecure = arg;
    
    setIs3dProcess(true);
  }

  /**
   * Returns the <code>XID</code> transaction identifier.
   * <p>
   * A <b>28</b> bytes length data string.
   * 
   * @return XID transaction identifier.
   */
  public String getXid()
  {
    return xid;
  }

  /**
   * Sets the <code>XID</code> transaction identifier.
   * <p>
   * A <b>28</b> byte length.
   * 
   * @param arg
   *            XID transaction identifier.
   */
  public void setXid(String arg)
  {
    xid = arg;
  }

  /**
   * Returns the <code>CAVV</code> parameter value.
   * <p>
   * A <b>28</b> bytes length data string, may be empty or <code>null</code>.
   * 
   * @return CAVV parameter value
   */
  public String getCavv()
  {
    return cavv;
  }

  /**
   * Sets the <code>CAVV</code> parameter value.
   * <p>
   * A <b>28</b> byte length, may be empty or <code>null</code>.
   * 
   * @param arg
   *            <code>CAVV</code> parameter value
   */
  public void setCavv(String arg)
  {
    cavv = arg;
  }

  /**
   * Returns the <code>ECI</code> indicator value.
   * <p>
   * Flag to identify the authentication status (range 0...99).
   * 
   * @return ECI indicator value
   */
  public String getEci()
  {
    return eci;
  }

  /**
   * Sets the <code>ECI</code> indicator value.
   * <p>
   * Flag to identify the authentication status (range 0...99).
   * 
   * @param arg
   *            ECI indicator value
   */
  public void setEci(String arg)
  {
    eci = arg;
  }

  /**
   * Returns the response message.
   * 
   * @return response message
   */
	public String getRespMsg()
	{
		return respMsg;
	}

  /**
   * Sets the response message.
   * 
   * @param arg
   *            response message
   */
  public void setRespMsg(String arg)
	{
    respMsg = arg;
  }
  
  /**
   * Returns the datatrans response code value. Value is for information only.
   *  
   * @return the datatrans response code value
   */
  public String getRespCode()
  {
    return respCode;
  }
  
  /**
   * Sets the datatrans response code value. Mainly used internally after receiving a server response.
   *  
   * @param arg datatrans response code value
   */
  public void setRespCode(String arg)
  {
    respCode = arg;    
  }  
  
  public String getTrxNumber()
  {
    return trxNumber;
  }
  
  public void setTrxNumber(String arg)
  {
    trxNumber = arg;
  }
  
  private final int getTimeout()
  {
    return timeout;
  }
  
  private final void setTimeout(int value)
  { 
	  timeout = value;
  }
	
  public void setTimeout(String sTimeout)
  {
    setTimeout(adjustTimeout(sTimeout));
  }
  
  private final boolean is3dProcess()
  {
    return is3dProcess;
  }
  
  private final void setIs3dProcess(boolean is3dProcess)
  {
    this.is3dProcess = is3dProcess;
  }  
  
	public Client()
	{
    initDefaults();
	}

	private static final String send(String ip, int port, String data, int timeout)
	    throws IOException
	{
		Socket sock = null;

		try
		{
			sock = new Socket(ip, port);
			sock.setSoTimeout(timeout);

			OutputStream sout = sock.getOutputStream();
			InputStream sin = sock.getInputStream();

			// write out data to the server followed by \r\n.
			sout.write(Globals.str2byte(data + "\r\n"));

			// Now, wait for response
			String recvStr = "";

			// read until EOL
			while (!recvStr.endsWith("\r\n"))
			{
				int c = sin.read();
				// connection closed before a complete line was received
				if (c == -1)
				{
					sock.close();
					return null;
				}
				recvStr += (char) c;
			}

			// close all connections
			sin.close();
			sout.close();
			sock.close();

			return recvStr;
		}
		catch (InterruptedIOException e)
		{
			if (sock != null)
				sock.close();

			return null;
		}
		catch (UnknownHostException e)
		{
			if (sock != null)
				sock.close();

			return null;
		}
		catch (SocketException e)
		{
			if (sock != null)
				sock.close();

			return null;
		}
	}

	/**
	 * Client part program runner.
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 4)
			System.out.println(send(args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3])));
		else
			System.out.println("Wrong number of parameters!");
	}

	private static final Object[] encryptCard(String cardNo)
	{
		Encrypt enc = new Encrypt();

		// get encryption key

		int[] key = enc.GenerateKey();

		// create the IDEA Object for encryption

		Idea id = new Idea(key, 8);

		Object[] ret = new Object[2];
		ret[0] = id.encrypt(cardNo); // do encryption and return encryted card
		ret[1] = enc.DoEncrypt(key);

		return ret;
	}

	/**
	 * Validate card BIN range.
	 * 
	 * @param cardNo
	 *            card number
	 * @return 0 if valid, -90 if the BIN range is unknown, -29 if the length
	 *         does not fit the card type
	 */
	private static final int checkBinRange(String cardNo)
	{
		if (cardNo == null || cardNo.length() == 0)
			return -90;

		int cardType = 0; // =0 - UNKNOWN,
						 // =1 - AMERIKAN EXPRESS,
						 // =2 - DINERS,
						 // =3 - JCB,
						 // =4 - VISA,
						 // =5 - MASTERCARD,
						 // =6 - VISA ELECTRON (MAESTRO)
		int range;

		if (cardNo.startsWith("34") || cardNo.startsWith("37"))
			cardType = 1;
		else if (cardNo.startsWith("30") || cardNo.startsWith("36") || cardNo.startsWith("39"))
			cardType = 2;
		else if (cardNo.startsWith("38") && cardNo.length() >= 3 && (range = Integer.parseInt(cardNo.substring(0, 3))) >= 380
		    && range < 388)
			cardType = 2;
		else if (cardNo.startsWith("35") && cardNo.length() >= 6 && (range = Integer.parseInt(cardNo.substring(0, 6))) >= 352800
		    && range < 358999)
			cardType = 3;
		else if (cardNo.startsWith("4"))
			cardType = 4;
		else if (cardNo.startsWith("5") && cardNo.length() >= 2
		    && ((range = Integer.parseInt(cardNo.substring(0, 2))) >= 51 && range <= 55))
			cardType = 5;
		else if (cardNo.startsWith("600451"))
			cardType = 6;
		else
			return -90;

		if (((cardType == 1) && (cardNo.length() != 15))
		    || ((cardType == 2) && (cardNo.length() != 14))
		    || ((cardType == 3) && (cardNo.length() != 16))
		    || ((cardType == 4) && ((cardNo.length() != 13) && (cardNo.length() != 16)))
		    || ((cardType == 5) && (cardNo.length() != 16))
		    || ((cardType == 6) && (cardNo.length() != 17)))
			return -29;

		return 0;
	}

	/**
	 * Check all the parameters used in the application processing.
	 * 
	 * @return Object[] with [0] code [1] message.
	 */
	private final Object[] testParams()
	{
		// currency
		if (currency == null)
			return new Object[] { new Integer(-24), "CURRENCY MISSING" };
		if (currency.length() != 3)
			return new Object[] { new Integer(-24), "CURRENCY TYPE NOT VALID" };

		// amount
		if (amount == null)
			return new Object[] { new Integer(-25), "AMOUNT MISSING" };
		if (!Globals.isNumeric(amount))
			return new Object[] { new Integer(-25), "AMOUNT NOT NUMERIC" };
		if (Integer.parseInt(amount) <= 0)
			return new Object[] { new Integer(-25), "AMOUNT NOT VALID" };

		// Test the validity of the request-type
		if (reqType == null
		    || !(reqType.equals("NOA") || reqType.equals("COA") || reqType.equals("CAA")
		        || reqType.equals("MOA") || reqType.equals("DOA") || reqType.equals("DAA")))
			return new Object[] { new Integer(-22), "REQUEST-TYP NOT VALID" };
		if (((reqType.equals("NOA") || reqType.equals("MOA")) && "06".equals(transType))
		    || ((reqType.equals("CAA") || reqType.equals("DAA")) && "06".equals(transType)))
			return new Object[] { new Integer(-12), "REQUEST TYPE NOT VALID" };

		// Test the validity of the Transaction-Type
		if (transType == null || !(transType.equals("05") || transType.equals("06")))
			return new Object[] { new Integer(-23), "TRANSACTION TYPE NOT VALID" };

		if (getProcessType() == PROCESS_AUTHORIZATION)
    {
			if ((merchantId == null) || (merchantId.length() == 0))
				return new Object[] { new Integer(-28), "MISSING TERMINAL ID" };

			if ((entryType == null)
			    || !(entryType.equals("M") || entryType.equals("N") || entryType.equals("O")))
				return new Object[] { new Integer(-21), "TERMINAL TYPE NOT VALID" };

			// control of the expiry-year
			if (!Globals.isNumeric(expYear) || expYear.length() != 2)
				return new Object[] { new Integer(-17), "EXPIRY-YEAR NOT VALID" };
			// y2k compliance
			int year = Integer.parseInt("20" + expYear);

			// control of the expiry-month
			if (!Globals.isNumeric(expMonth) || expMonth.length() != 2)
				return new Object[] { new Integer(-16), "EXPIRY-MONTH NOT VALID" };

			int month = Integer.parseInt(expMonth);
			if ((month < 1) || (month > 12))
				return new Object[] { new Integer(-16), "EXPIRY-MONTH NOT VALID" };

			// test for expiry-date
			if (reqType.equals("NOA") || (reqType.equals("COA") && transType.equals("06"))
			    || reqType.equals("CAA"))
			{
				// current year and month
				byte[] now = Globals.getNow();
				// y2k compliance
				int nowYear = Integer.parseInt("20" + Globals.byte2str(now).substring(0, 2));
				int nowMonth = Integer.parseInt(Globals.byte2str(now).substring(2, 4));

				if ((year > nowYear + 11) || (year < nowYear)
				    || ((year == nowYear) && (month < nowMonth)))
					return new Object[] { new Integer(-54), "EXPIRED CARD" };
			}

			// card number must be provided
			if (cardNo == null || cardNo.length() == 0)
				return new Object[] { new Integer(-14), "CARD-NUMBER MISSING" };

			// card must be numeric
			if (!Globals.isNumeric(cardNo))
				return new Object[] { new Integer(-14), "CARD-NUMBER NOT VALID" };

			if (checkBinRange(cardNo) < 0)
				return new Object[] { new Integer(-90), "BIN-RANGE NOT VALID" };
			if (!Globals.checkCardLuhn(cardNo))
				return new Object[] { new Integer(-14), "CARD-NUMBER NOT VALID" };

			// test CVV
			// only test if a CVV is provided
			if ((cvv != null) && (cvv.length() > 0))
			{
				// must be 3 digits long
				if (cvv.length() != 3)
					return new Object[] { new Integer(-20), "CVV NOT 3 DIGITS LONG" };

				// must be numeric
				if (!Globals.isNumeric(cvv))
					return new Object[] { new Integer(-20), "CVV NOT NUMERIC" };
			}

			// The customer reference number must be provided
			if ((clientRef == null) || (clientRef.length() == 0))
				return new Object[] { new Integer(-18), "MISSING REFRENCE-NUMBER" };
			// Test the length
			if (clientRef.length() > 18)
				return new Object[] { new Integer(-18), "REFRENCE-NUMBER TO LONG" };
    } 
    
    if(getProcessType() == PROCESS_SETTLEMENT)
    {  
      if(getTrxNumber() == null || getTrxNumber().length() == 0)
        return new Object[] { new Integer(-79), "WRONG SETTLEMENT TRX NUMBER" };    
    } 
		// Test successfully finished!
		return new Object[] { new Integer(0), "VALIDATION DONE OK" };
	}

	private final ClientData buildLog(boolean writeLog, FileOutputStream logFile, String logStr,
      ClientData cData, String rangeCheck)
	{
		long val = cData.getAuthorisationCode();
    setRespMsg(cData.getResponseMessage());
    setAuthCode(String.valueOf(cData.getAuthorisationCode()));
    setTrxNumber(cData.getTrxNumber());
		if (writeLog)
		{
			logStr += "BIN Range Check     : " + rangeCheck + "\r\n";
			logStr += "Return Code         : "
			    + ((val > 0) ? "01" : ("" + val)) + "\r\n";
			logStr += "Response Message    : " + respMsg + "\r\n";
      logStr += "AuthorisationCode   : " + ((val > 0) ? ("" + val) : "000000") + "\r\n";
			logStr += "Return TimeStamp    : " + Globals.buildTime() + "\r\n\r\n";

			try
			{
				logFile.write(Globals.str2byte(logStr));
				logFile.close();
			}
			catch (Exception e)
			{}
		}

		return cData;
	}

  /* getLuhnCheck : checks the luhn check
   * @param card Test Card number to check
   * @return true if the LUHN check is valid or false otherwise
   */
  public boolean getLuhnCheck(String card)
	{
		return Globals.checkCardLuhn(card);
  }
  
  /* getBINRangeCheck : checks the Bin range of the card
   * @param card Test Card number to check
   * @return true if the BIN Range is valid or false otherwise
   */
  public boolean getBINRangeCheck(String card){
    return checkBinRange(card) != -90;
  }
  
	/**
	 * do the process of an authorisation
	 * 
   * @return Instance of {@link ClientData} containing all returned result data
   */
  public ClientData process(String ip, String sPort, String ip2, String sPort2,
      String sTimeout, String amount, String entryType, String cardNo, String expYear,
      String expMonth, String cvv, String merchantId, String transType, String clientRef,
      String reqType, String currency, String authCode, String logPath)
  {	
    setPrimIP(ip);
    setPrimPort(sPort);
    setBackupIP(ip2);
    setBackupPort(sPort2);
		setAmount(amount);
		setEntryType(entryType);
		setCardNo(cardNo);
		setExpMonth(expMonth);
		setExpYear(expYear);
		setCvv(cvv);
		setMerchantId(merchantId);
		setTransType(transType);
		setClientRef(clientRef);
		setReqType(reqType);
		setCurrency(currency);
		setAuthCode(authCode);
		setLogPath(logPath);
		setTimeout(adjustTimeout(sTimeout));
		setIs3dProcess(false);

		return fulfilProcess(PROCESS_AUTHORIZATION);
  }
  
  /**
   * Does the process of a 3D Secure authorization
   * 
   * @return Instance of {@link ClientData} containing all returned result data
   */
  public ClientData process(String ip, String sPort, String ip2, String sPort2,
      String sTimeout, String amount, String entryType, String cardNo, String expYear,
      String expMonth, String cvv, String merchantId, String transType, String clientRef,
      String reqType, String currency, String authCode, String logPath, String s3dSecure,
      String xid, String cavv, String eci)
  {
    setPrimIP(ip);
    setPrimPort(sPort);
    setBackupIP(ip2);
    setBackupPort(sPort2);
    setAmount(amount);
    setEntryType(entryType);
    setCardNo(cardNo);
    setExpMonth(expMonth);
    setExpYear(expYear);
    setCvv(cvv);
    setMerchantId(merchantId);
    setTransType(transType);
    setClientRef(clientRef);
    setReqType(reqType);
    setCurrency(currency);
    setAuthCode(authCode);
    setLogPath(logPath);
    setTimeout(adjustTimeout(sTimeout));
    set3dSecure(s3dSecure);
    setXid(xid);
    setCavv(cavv);
    setEci(eci);
    setIs3dProcess(true);
    
    return fulfilProcess(PROCESS_AUTHORIZATION);
  }
  
  /** 
   *  perform an authorization with the parameters already set
   *  @return ClientData object containing the return code and message send by datatrans
   */
  public ClientData process()
  {
    return fulfilProcess(PROCESS_AUTHORIZATION);
  }  
  
   /**
   * <p>
   * Will execute the authorization process if all parameters are filled in
   * appropriately.
   * 
   * @return <code>true</code> if process successfully executed, <code>false</code> otherwise
   * 
   * @see #sendSettlement()
   * @see #process()
   * @see #process(String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String)
   */  
  public boolean sendAuthorization()
  {
    ClientData clData = fulfilProcess(PROCESS_AUTHORIZATION);
    return clData.getTrxStatus();
  }

  /**
   * <p>
   * Will execute the settlement process if all parameters correctly have
   * been filled in.
   * 
   * @return <code>true</code> if process successfully executed, <code>false</code> otherwise
   * 
   * @see #sendAuthorization()
   * @see #process()
   * @see #process(String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String)
   */  
  public boolean sendSettlement()
  {
    ClientData clData = fulfilProcess(PROCESS_SETTLEMENT);
    return clData.getTrxStatus();
  }  
  
  private final ClientData fulfilProcess(int process_type)
  {    
		String ip, sPort;
    String ip2;
    String sPort2;

    boolean writeLog = false; // condition for the logging

		// Logging feature
		FileOutputStream logFile = null;

		logPath = getLogPath();
    setProcessType(process_type);

		try
		{
			// if the logfile-Srting is not empty then write it to a file
			if ((logPath != null) && (logPath.length() > 0))
			{
				// note the append "true" in the instantiation ...
        logFile = new FileOutputStream(logPath + '-' + Globals.byte2str(Globals.getNow14()).substring(0, 8) + ".txt", true);
				writeLog = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

    String logStr = "";
    // store all the information we sent into the host


		if (writeLog)
		{ 			
				logStr += "DoProcess           : " + Globals.buildTime() + "\r\n";				
        logStr += "HostName            : " + getPrimIP() + "\r\n";
        logStr += "RemotePort          : " + getPrimPort() + "\r\n";
        logStr += "BackupHostName      : " + getBackupIP() + "\r\n";
        logStr += "BackupRemotePort    : " + getBackupPort() + "\r\n";
				logStr += "TerminalId          : " + getMerchantId() + "\r\n";		
				logStr += "Request Type        : " + getReqType() + "\r\n";
				logStr += "Transaction Type    : " + getTransType() + "\r\n";
        logStr += "Card Number         : " + Globals.maskCardNumber(getCardNo()) + "\r\n";
				logStr += "Expiry Month        : " + getExpMonth() + "\r\n";
				logStr += "Expiry Year         : " + getExpYear() + "\r\n";
				logStr += "ReferenceNumber     : " + getClientRef() + "\r\n";				
				logStr += "Currency            : " + getCurrency() + "\r\n";
				logStr += "Amount              : " + getAmount() + "\r\n";
				logStr += "Timeout             : " + (getTimeout() / 1000) + "\r\n";
        if(is3dProcess())
        {
          logStr += "s3dSecure            : " + get3dSecure() + "\r\n";
          logStr += "XID                 : " + getXid() + "\r\n";
          logStr += "CAVV                : " + getCavv() + "\r\n";
          logStr += "ECI                 : " + getEci() + "\r\n";
        }
		}

    // Check the host parameters
    ip = getPrimIP();
    sPort = getPrimPort();
    ip2 = getBackupIP();
    sPort2 = getBackupPort(); 
    
    // check if hosts exists
    boolean primaryHostParams;
    boolean secondaryHostParams;
    
    if (ip != null && ip.length() != 0 && sPort != null && sPort.length() != 0 && sPort.length() <= 5 && Globals.isNumeric(sPort))
    {
      primaryHostParams = true;
    }
    else
    {
      primaryHostParams = false;
    }
    
    if (ip2 != null && ip2.length() != 0 && sPort2 != null && sPort2.length() != 0 && sPort2.length() <= 5 && Globals.isNumeric(sPort2))
    {
      secondaryHostParams = true;
    }
    else
    {
      secondaryHostParams = false;
    }

    // report errors
    if (!primaryHostParams && !secondaryHostParams)
    {
      if (ip == null || ip.length() == 0)
        return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -26, "REMOTE HOST MISSING", false), "UNKNOWN");
      else if (sPort == null || sPort.length() == 0 || sPort.length() > 5 || !Globals.isNumeric(sPort))
      	return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -27, "MISSING REMOTE PORT NUMBER", false), "UNKNOWN");
      else if (ip2 == null || ip2.length() == 0)
        return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -26, "BACKUP REMOTE HOST MISSING", false), "UNKNOWN");      
      else if (sPort2 == null || sPort2.length() == 0 || sPort2.length() > 5 || !Globals.isNumeric(sPort2))
        return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -27, "MISSING BACKUP REMOTE PORT NUMBER", false), "UNKNOWN");
    }
    
    // convert ports to numbers
    int port = 0;
    int port2 = 0;
    
    try
    {
      if(primaryHostParams) port = Integer.parseInt(sPort);
      if(secondaryHostParams) port2 = Integer.parseInt(sPort2);
		}
		catch (NumberFormatException e)
		{
      return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -27, "WRONG PORT NUMBER", false), "UNKNOWN");
    }  
    
    // Test for the parameters in the getProcessParameters
    Object[] resp = checkProcessParameters();
    int val = ((Integer) resp[0]).intValue();
    if (val < 0)
      return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, val, resp[1] + "", false), "UNKNOWN");


		String acd = ""; // place for sending the AUTHCODE
		
		String sendStr = null;

		switch (process_type)
		{
			case PROCESS_AUTHORIZATION:
				// perform encryption to the card
				resp = encryptCard(cardNo);
				String key = (String) resp[1];

				// build $CAD part
				String card = (String) resp[0] + '=' + expYear + expMonth;
				if (cardNo.startsWith("4") || cardNo.startsWith("5"))
					card += cvv;

				// build $ACD part
				if (reqType.equals("COA") && authCode != null && authCode.length() <= 6
				    && Globals.isNumeric(authCode))
					acd = "$ACD" + authCode;

				// build send string sendStr. The version is without the SERIAL
				// and MERCHANTREF section
				sendStr = "$AMT" + amount + "$TEN" + entryType + "$CAD" + card + "$TUN" + merchantId
				    + "$TTY" + transType + "$RNB" + clientRef + "$ASE" + reqType + "$CUR" + currency
				    + acd + "$ACK" + key;
        
        // add 3D SECURE sections
        if(is3dProcess())
        {
          sendStr += "$3DV" + s3dSecure;
          sendStr += "$XID" + xid;
          sendStr += "$CAVV" + cavv + "$ECI" + eci;
        }

        break;

      case PROCESS_SETTLEMENT:
        sendStr = "$UIPREQUEST$CAU" + trxNumber + "$CUR" + currency +
                  "$AMT" + amount + "$TTY" + transType + "$ASE" + reqType;
      break;
		}

		// send the information message to the authorisation server
		String recvStr = null;
		boolean authOK = false;

		// first try the primary host
		if (primaryHostParams)
    {
		  try
		  {
        recvStr = send(ip, port, sendStr, timeout);
        if (recvStr != null) authOK = true;
		  }
		  catch (Exception e)
      {
      }
    }
		
    // and now the secondary host
    if(!authOK)
    {
      try
      {
        recvStr = send(ip2, port2, sendStr, timeout);
        if (recvStr != null) authOK = true;
        
      }
      catch (Exception e1)
      {
      }
    }       
    
    // if neither succeeded, an error is assumed
    if (!authOK)
      return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -99, "SYSTEM ERROR - CANNOT CONNECT HOST(S)", false), "TRUE");    
    
		// analyse the recvStr
		int respInd = recvStr.indexOf("$RCO");
    int msgInd = recvStr.indexOf("$RME");
    int authInd = recvStr.indexOf("$ACD");
    long lAuthCode = 0;

    // try to get the AuthCode from the host as a long
    if(authInd != -1)
    {
      try
      {
        lAuthCode = Long.parseLong(recvStr.substring(authInd + 4, authInd+10));
      }
      catch (Exception e2)
      {
      } 
    }

    // get the length of the $RME field up to the next $
    int nextInd = recvStr.substring(msgInd + 4).indexOf("$");
    
    // the code will always be two-digits
    String respCode = recvStr.substring(respInd + 4, respInd + 6);
    setRespCode(respCode);
    
    String respMsg = "";
    
    if (nextInd != -1)
      // take only the beginning of the remaining part until the next $ found
      respMsg = recvStr.substring(msgInd + 4, msgInd + 4 + nextInd);
    else
      // otherwise take all the rest
      respMsg = recvStr.substring(msgInd + 4);
    
    // any code other than 01 -> process fails
    if(!respCode.equals("01"))
      return buildLog(writeLog, logFile, logStr, new ClientData(clientRef, -Long.parseLong(respCode), respMsg, false), "TRUE");

    // get the trx number
    int trxNumInd = recvStr.indexOf("$CAU");    
    nextInd = recvStr.substring(trxNumInd + 4).indexOf("$"); 
    
    setTrxNumber(recvStr.substring(trxNumInd + 4 , trxNumInd + 4 + nextInd));    
    
    // create client data
    ClientData clientData = new ClientData(clientRef, lAuthCode, respMsg, getTrxNumber(), true);        
    
    // log the data returned from datatrans
    return buildLog(writeLog, logFile, logStr, clientData, "TRUE");
  }

  /**
   * Make a test for all the parameters used in the process, including the
   * 3D Secure parameters for a 3D Secure process. The number value is
   * returned in the [0] position and the message in the [1] position.
   * 
   * @return Object[] same as used in <code>testParams</code>
   */
  public Object[] checkProcessParameters()
  {
    Object[] resp = testParams();
    int val = ((Integer) resp[0]).intValue();

    // Check if a failure have been reported in the internal parameters test
    if ((val == 0) && is3dProcess())
    {
      if (s3dSecure == null || s3dSecure.length() == 0)
      {
        return new Object[] { new Integer(-32), "S3DSECURE IS EMPTY" };
      }
      if ((s3dSecure.compareToIgnoreCase("Y") != 0)
          && (s3dSecure.compareToIgnoreCase("U") != 0)
          && (s3dSecure.compareToIgnoreCase("A") != 0))
      {
        return new Object[] { new Integer(-32), "S3DSECURE IS NOT VALID" };
      }

      if (xid == null || xid.length() == 0)
      {
        return new Object[] { new Integer(-33), "XID IS EMPTY" };
      }
      if (xid.length() != 28)
      {
        return new Object[] { new Integer(-33), "XID HAS WRONG LENGTH" };
      }
      if (cavv != null && cavv.length() != 0 && cavv.length() != 28)
      {
        return new Object[] { new Integer(-34), "CAVV HAS WRONG LENGTH" };
      }

      // ECI must be a number in the range 0...99
      if (s3dSecure.compareToIgnoreCase("Y") == 0)
      {
        try
        {
          int deci = Integer.parseInt(eci);
          if (deci < 0 || deci > 99)
          {
            return new Object[] { new Integer(-35), "ECI CONTENTS WRONG VALUE" };
          }
        }
        catch (NumberFormatException e)
        {
          return new Object[] { new Integer(-35), "ECI IS NOT VALID" };
        }
      }
    }

		return resp;
  }

  private final int adjustTimeout(String sTimeout)
  {
    int timeout = 0;
    if (sTimeout != null && sTimeout.length() != 0 && Globals.isNumeric(sTimeout))
    {
		  timeout = Integer.parseInt(sTimeout);
    }
    
    if (timeout < MIN_TIMEOUT_IN_MSEC || timeout > MAX_TIMEOUT_IN_MSEC)
    {
		  timeout = MAX_TIMEOUT_IN_MSEC;
    }

    return timeout;
  }

  private final void initDefaults()
  {
    is3dProcess = false;
    timeout = MAX_TIMEOUT_IN_MSEC;
  }  
}
