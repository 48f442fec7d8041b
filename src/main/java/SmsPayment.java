/*
 * Sells in-game pay points by sending premium text messages through the J2ME wireless messaging
 * API and tracking how many messages each point still needs. The constructor reads every point
 * from a resource file into parallel static arrays indexed by point. Depending on the helper's
 * mode, it then rebuilds each point's message text and target number locally or fetches them from
 * the helper. A caller picks a point with selectPayPoint, then drives drawPayDialog and onPayKey.
 * Those two methods step through the shared static sendState: prompt, sending, success, failure. A
 * background timer does the actual send and reports its outcome only through sendState.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

import payment.sdk.core.Achievements;

public class SmsPayment
{
    Achievements payHelper;
    /**
     * Scratch values for building one message; loadPayPoint overwrites most of them on each call,
     * so after loading they hold the last point's values.
     */
    static String payId, payServiceCode = "0", payProductCode = "PRODUCT_ID", payOperatorCode = "CHANNEL_ID", payPrice, payPerSms, payTitle, payTip, payCode, payStatus, payIndexText, payNote, payNumber;
	int payMode;
    /**
     * Both arrays are indexed by pay point. sentCounts holds the messages still to send for that
     * point, starting at payFees / perSmsFee.
     */
    static byte[] payTypes, sentCounts;
    static String[] payNames, payPrompts;
    /**
     * payFees is a point's total fee and perSmsFee the fee per message. Division by perSmsFee
     * elsewhere requires it to be nonzero.
     */
    static byte[] payFees, perSmsFee;
    static String[] payMessages;
    static String[] payNumbers;
    static byte[] payLimits;
    public static final byte PAY_TYPE_0 = 0;
    public static final byte PAY_TYPE_1 = 1;
    public static final byte PAY_TYPE_2 = 2;
    public static final byte PAY_TYPE_3 = 3;
    public static final byte PAY_TYPE_4 = 4;
    public static final byte PAY_TYPE_5 = 5;
    public static final byte PAY_TYPE_6 = 6;
    public static final byte PAY_TYPE_7 = 7;

    /**
     * Selected point read by the dialog, the send task, isPaid and updatePaidCount; selectPayPoint
     * sets it without an upper-bound check.
     */
    public static int currentPayIndex;
    public static final byte PAY_CODE_0 = 0;
    public static final byte PAY_CODE_1 = 1;
    public static final byte PAY_CODE_2 = 2;
    public static final byte PAY_CODE_3 = 3;
    public static final byte PAY_CODE_4 = 4;
    public static final byte PAY_CODE_5 = 5;
    public static final byte PAY_CODE_6 = 6;
    public static final byte PAY_CODE_7 = 7;
    public static final byte PAY_CODE_8 = 8;
    public static final byte PAY_CODE_10 = 10;
    public static final byte PAY_CODE_11 = 11;
    public static final byte PAY_CODE_12 = 12;
    public static final byte PAY_CODE_13 = 13;
    public static final byte PAY_CODE_14 = 14;
    public static final byte PAY_CODE_20 = 20;
    public static final byte PAY_CODE_21 = 21;
    public static final byte PAY_CODE_22 = 22;
    public static final byte PAY_CODE_23 = 23;
    public static final byte PAY_CODE_24 = 24;
    public static final byte PAY_CODE_30 = 30;
    public static final byte PAY_CODE_31 = 31;
    public static final byte PAY_CODE_32 = 32;
    public static final byte PAY_CODE_33 = 33;
    public static final byte PAY_CODE_34 = 34;
    public static final byte PAY_CODE_35 = 35;
    public static final byte PAY_CODE_36 = 36;
    public static final byte PAY_CODE_37 = 37;
    public static final byte PAY_CODE_38 = 38;
    public static final byte PAY_CODE_39 = 39;
    public static final byte PAY_CODE_40 = 40;
    public static final byte PAY_CODE_41 = 41;
    public static final byte PAY_CODE_42 = 42;
    public static final byte PAY_CODE_43 = 43;
    public static final byte PAY_CODE_44 = 44;
    public static final byte PAY_CODE_45 = 45;
    public static final byte PAY_CODE_46 = 46;
    public static final byte PAY_CODE_47 = 47;
    public static final byte PAY_CODE_48 = 48;
    public static final byte PAY_CODE_49 = 49;
    public static final byte PAY_CODE_50 = 50;
    public static final byte PAY_CODE_51 = 51;
    public static final byte PAY_CODE_52 = 52;
    public static final byte PAY_CODE_53 = 53;
    public static final byte PAY_CODE_54 = 54;
    public static final byte PAY_CODE_55 = 55;
    public static final byte PAY_CODE_56 = 56;
    public static final byte PAY_CODE_57 = 57;
    public static final byte PAY_CODE_58 = 58;
    public static final byte PAY_CODE_59 = 59;
    public static final byte PAY_CODE_60 = 60;
    public static final byte PAY_CODE_61 = 61;
    public static final byte PAY_CODE_62 = 62;
    public static final byte PAY_CODE_63 = 63;
    public static final byte PAY_CODE_64 = 64;
    public static final byte PAY_CODE_70 = 70;
    public static final byte PAY_CODE_71 = 71;
    public static final byte PAY_CODE_72 = 72;
    public static final byte PAY_CODE_73 = 73;
    public static final byte PAY_CODE_74 = 74;
    public static final byte PAY_CODE_80 = 80;
    public static final byte PAY_CODE_81 = 81;
    public static final byte PAY_CODE_82 = 82;
    public static final byte PAY_CODE_83 = 83;
    public static final byte PAY_CODE_84 = 84;
    public static final byte PAY_CODE_85 = 85;
    public static final byte PAY_CODE_86 = 86;
    public static final byte PAY_CODE_87 = 87;
    public static final byte PAY_CODE_88 = 88;
    public static final byte PAY_CODE_89 = 89;
    private int sendLimit = 10;
    private int sendLimitAlt = 11;
    /**
     * Dialog states as drawPayDialog renders them: 0 shows the prompt, 1 shows sending, 2 shows
     * success and 3 shows failure.
     */
    final static byte PAY_STATE_0 = 0;
    final static byte PAY_STATE_1 = 1;
    final static byte PAY_STATE_2 = 2;
    final static byte PAY_STATE_3 = 3;
    /**
     * Written by the timer thread in sendSmsAsync and read by drawPayDialog and onPayKey on the
     * caller's thread.
     */
    static int sendState = 0;


	/**
	 * payHelper and payMode must be set before loadPayPoints, because dispatchByMode reads both
	 * while each point loads.
	 */
	public SmsPayment()
	{
		 payHelper   = new Achievements( GMIDlet.instance );
		 payMode = payHelper.getMode();
		loadPayPoints();
	}

	/**
	 * A mode other than 0 or 1 keeps the message and number read from the file unchanged.
	 */
	private void dispatchByMode( int payIdx )
	{
		 switch ( payMode )
		 {
			case 1:
			 loadPayPointFromServer( payIdx );
			 break;
		case 0:
			loadPayPoint( payIdx );
			 break;
		 }
	}

	/**
	 * Maps the point's type code to a two-digit status string, with "17" for any unlisted type. It
	 * then assembles a space-separated message from the helper's fields and stores it and the
	 * helper's target number for this point.
	 */
	void loadPayPoint( int payIdx )
	{
		switch ( payTypes[payIdx] )
		{
			case PAY_CODE_6:
				payStatus = "06";
                break;
			case PAY_CODE_10:
			case PAY_CODE_11:
				payStatus = "01";
                break;
			case PAY_CODE_80:
				payStatus = "10";
                break;
			case PAY_CODE_30:
				payStatus = "04";
                break;
			case PAY_CODE_20:
				payStatus = "11";
                break;

			case PAY_CODE_5:
				payStatus = "15";
                break;

			case PAY_CODE_0:
				payStatus = "13";
                break;
			case PAY_CODE_1:
				payStatus = "14";
                break;
			case PAY_CODE_2:
				payStatus = "02";
                break;
			case PAY_CODE_3:
				payStatus = "09";
                break;
			case PAY_CODE_4:
				payStatus = "10";
                break;
			case PAY_CODE_82:
				payStatus = "10";
                break;
			default:
				payStatus = "17";
                break;
		}
		// Element 0 becomes the message prefix and element 1 the destination number.
		String[] dArray = payHelper.getSmsTarget( 2 );
		payId =dArray[0] ;
		payNumber =dArray[1] ;
		payPrice = payHelper.getPrice();
		payPerSms = payHelper.getPerSms();
		payTitle = payHelper.getTitle();
		payTip = payHelper.getTip();
		payCode = payHelper.getCode();

		// Pads the index to two digits, e.g. 7 gives "07" while 12 stays "12".
		if ( payIdx < 10 )
			payIndexText = "0".concat( Integer.toString( payIdx ) );
		else
			payIndexText = Integer.toString( payIdx );

		payNumbers[payIdx] = payNumber;
		payMessages[payIdx] = payId + " " + payServiceCode + " " + payProductCode + " " + payOperatorCode + " " + payPrice + " " + payPerSms + " " + payTitle + " " + payTip + " " + payCode + " " + payStatus + " " + payIndexText + " " + payOperatorCode;
	}

	/**
	 * Treats the point as a single message costing the whole fee, so isPaid sees 1 == fee / fee.
	 * It then asks the helper for the message and number using a category derived from the type
	 * code.
	 */
	void loadPayPointFromServer( int payIdx )
	{
        perSmsFee[payIdx] = payFees[payIdx];
        sentCounts[payIdx] = 1;
        int payIndexText;
		// Type 10 maps to category 1, type 5 to 2, type 6 to 3, and every other type to 4.
		switch ( payTypes[payIdx] )
		{
			case PAY_CODE_10:
                payIndexText = 1;
				break;
            case PAY_CODE_5:
                payIndexText = 2;
				break;
			case PAY_CODE_6:
                payIndexText = 3;
				break;
			default:
                payIndexText = 4;
				break;
		}
		 String[] 	dArray = payHelper.getPayInfo( payIndexText,Integer.parseInt( payServiceCode ));
		 // A null reply leaves both fields empty, which makes sendSmsAsync report failure for this
		 // point.
		 if( dArray == null ){
	          payMessages[payIdx] = "";
	          payNumbers[payIdx] = "";			 
		 
		 }else{
		  payMessages[payIdx] = dArray[0];
          payNumbers[payIdx] = dArray[1];
		 }

	}

	private void loadPayPoints()
	{
		// The first two lines of the file are skipped, so count is two less than the number of
		// lines. Each remaining line holds '#'-separated fields: per-message fee, message, number,
		// type, total fee, limit flag, name and prompt prefix. Byte values must fit in -128 to
		// 127.
		String[] s = Config.split( EventSystem.loadText( "/payPoint.txt" ), "\n" );
		final int count = s.length - 2;
		sentCounts = new byte[count];
		perSmsFee = new byte[count];
		payMessages = new String[count];
		payNumbers = new String[count];
		payTypes = new byte[count];
		payFees = new byte[count];
		payLimits = new byte[count];// 0 取点: 次数有限  1 不限
		payNames = new String[count];
		payPrompts = new String[count];

		for ( int i = 0; i < count; i++ )
		{
			String[] split = Config.split( s[i + 2], "#" );
			perSmsFee[i] = Byte.parseByte( split[0] );
			payMessages[i] = split[1];
			payNumbers[i] = split[2];
			payTypes[i] = Byte.parseByte( split[3] );
			payFees[i] = Byte.parseByte( split[4] );
			payLimits[i] = Byte.parseByte( split[5] );
			payNames[i] = split[6];

			// For example, a total fee of 6 at 2 per message gives 3 messages.
			sentCounts[i] = ( byte )( payFees[i] / perSmsFee[i] );

			// Runs before the prompt is built, so in mode 1 the prompt shows the single-message
			// values set by loadPayPointFromServer.
			dispatchByMode( i );
			String pp = "需支付信息费" + payFees[i] + "元，需发送" + sentCounts[i] + "条短信，" + perSmsFee[i] + "元/条（不含通信费），是否发送？";
			payPrompts[i] = split[7] + pp;
		}
	}

	public boolean selectPayPoint( int index )
	{
		if ( index < 0 )
			return false;

		// Switches the canvas to state 99 first, then records the point that the payment dialog
		// will use.
		MainCanvas.setState( ( byte )99 );
		SmsPayment.currentPayIndex = index;
		return true;
	}

	/**
	 * True while the remaining count still equals the full count, i.e. before any message for the
	 * current point has been confirmed.
	 */
	private boolean isPaid()
	{
		return sentCounts[currentPayIndex] == ( payFees[currentPayIndex] / perSmsFee[currentPayIndex] );
	}


	static void updatePaidCount()
	{
		// A nonzero limit flag restores the full remaining count so the point can be bought again;
		// with flag 0 the count stays where onPayKey left it.
		if ( payLimits[currentPayIndex] != 0 )
            sentCounts[currentPayIndex] = ( byte )( payFees[currentPayIndex] / perSmsFee[currentPayIndex] );
	}

	/**
	 * Demo builds never allow payment; otherwise a point is payable while it still has messages
	 * left to send.
	 */
	static boolean canPay( int payPointIndex )
	{
		if ( MainCanvas.isDemo )
			return false;

        return sentCounts[payPointIndex] > 0;
	}

	private void sendSmsAsync()
	{
        // Set before scheduling so the next draw already shows the sending state instead of the
        // prompt.
        sendState = PAY_STATE_1;
		Timer timer = new Timer();
		// A delay of 0 runs the send at once on the timer's own thread, keeping the blocking
		// network call off the caller's thread.
		timer.schedule( new TimerTask()
		{  
			public void run()
			{
				// A blank number, such as the empty value from a null server reply, goes straight
				// to the failure state without opening a connection.
				if ( payNumbers[currentPayIndex].trim().equals( "" ) )
				{
                    sendState = PAY_STATE_3;
					return;
				}


				try
				{
						String  addr = "sms://"+payNumbers[currentPayIndex];
					String  message = payMessages[currentPayIndex];

					// The connection, the message and the payload all use the current point's
					// number and text; any exception along the way, including a rejected send,
					// ends in the failure state.
					MessageConnection messagecon = ( MessageConnection )Connector.open( addr );
					TextMessage msg = ( TextMessage )messagecon.newMessage( MessageConnection.TEXT_MESSAGE );
					msg.setAddress( addr );
					msg.setPayloadText( message);
					messagecon.send(msg);

                    sendState = PAY_STATE_2;
				}
				catch ( Exception e )
				{
                    sendState = PAY_STATE_3;
				}
			}
		}, 0 );
		Object scheduler = null;
	}

	public void drawPayDialog( int absoluteX, int absoluteY, int baseZ )
	{
		ImageRenderer.queueRect( absoluteX, absoluteY, 240, 320, true, ( byte )0, 0x000000, baseZ );
		String content ="";
		switch ( sendState ) {
			case PAY_STATE_0:
				{
		String prompt = payPrompts[currentPayIndex];
		// After at least one message has been sent, points other than 1, 2, 5 and 6 get a progress
		// prompt instead. For example, with fee 6, 2 per message and 2 remaining, the total is 3,
		// one message is reported sent, and the prompt asks about the 2nd.
		if ( !isPaid() && currentPayIndex != 1 && currentPayIndex != 2 && currentPayIndex != 6 && currentPayIndex != 5)
		{
			int totalCount = payFees[currentPayIndex] / perSmsFee[currentPayIndex ];
			prompt = "您选择了[" + payNames[currentPayIndex] + "]功能，需要花费" + payFees[currentPayIndex] + "元，发送"
                    + totalCount+ "条短信, " + perSmsFee[currentPayIndex] + "元/条（不含通讯费）。您已经发送了"
                    + ( totalCount - sentCounts[currentPayIndex ] ) + "条短信，是否继续发送第"
                    + ( totalCount - sentCounts[currentPayIndex ] + 1 ) + "条？";
		}

		GameUi.drawWrappedText( prompt, absoluteX + 120, absoluteY + 20, 25, 0xffffff, baseZ, 10, ( byte )3 );
		MainCanvas.instance.drawSoftKeys( "确定", "返回", baseZ );
			}break;
			case PAY_STATE_1:
				content = "正在发送";
				// Cycles through 0 to 3 dots, each step lasting two frames; frame 13 gives 13 % 8
				// = 5, then 5 / 2 = 2 dots.
				int drawCount = GMIDlet.frameCount % 8 / 2;
               for ( int i = 1; i <= drawCount; i++ )
                   content = content.concat( "." );
               
               GameUi.drawWrappedText( content, absoluteX + 120, absoluteY + 160, 25, 0xffffff, baseZ, 10, ( byte )4 );
               break;

			case PAY_STATE_2:
				{
           			content = "发送成功！";
           			GameUi.drawWrappedText( content, absoluteX + 120, absoluteY + 160, 25, 0xffffff, baseZ, 10, ( byte )4 );
            		MainCanvas.instance.drawSoftKeys( "确定", "", baseZ );
				}break;
			case PAY_STATE_3:
				{
           			content = "发送失败";
           			GameUi.drawWrappedText( content, absoluteX + 120, absoluteY + 160, 25, 0xffffff, baseZ, 10, ( byte )4 );
            		MainCanvas.instance.drawSoftKeys( "确定", "", baseZ );
				}break;
			default:
				break;
		 }
	}

	/**
	 * Keys in the sending state fall through unhandled, so the user can neither cancel nor resend
	 * while a message is in flight.
	 */
	public void onPayKey( int key )
	{
        switch ( sendState )
        {
            case PAY_STATE_0:
                switch ( key )
                {
                    // Starts one message; a point needing several messages comes back here after
                    // each confirmed success.
                    case -6: // 左软键：发送
                        sendSmsAsync();

                        break;

                    case -7: // 右软键：返回
                        MainCanvas.handleResultChoice( payTypes[currentPayIndex] );
                        break;

                    default:
                        break;
                }
				break;

            case PAY_STATE_2:
                // Counts the confirmed message before saving, so the stored remaining count
                // includes it. The reward is granted only when the count reaches zero.
                sentCounts[currentPayIndex ]--;

                if( sentCounts[currentPayIndex ] == 0 )
                    MainCanvas.applyReward(payTypes[currentPayIndex]);

                sendState = PAY_STATE_0;
                SaveManager.save();
                break;

            // A failure does not change the remaining count; the result handler receives the
            // point's type and the dialog resets to the prompt.
            case PAY_STATE_3:
                MainCanvas.handleResultChoice( payTypes[currentPayIndex] );
                sendState = PAY_STATE_0;
                break;
        }
	}
}
