/*
 * Runs a pay-per-use SMS purchase screen by screen and keeps each roster entry's send progress in
 * a record store. begin fetches a BillableSms from the roster, makes this screen its listener and
 * shows a prompt. commandAction moves from the prompt through an optional confirmation to sending.
 * onResult sends the next message until getCount() are done, or offers a resend or continue screen
 * on failure. backCommand and continueCommand hand the task to this screen's own listener, and
 * sentCount and failCount of every entry are saved after each successful send and read back by the
 * constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 功能：按次计费刷付费界面
// 说明：按次计费刷付费界面，是具体付费操作类
public final class SmsPayScreen extends Notifier implements ResultListener, CommandListener //付费界面
{
	/**
	 * Set as the tag on both this screen and each task in begin.
	 */
	public static String payChannel = "SMSPayMent";//支付渠道

	private MIDlet midlet = null;//midlet对象     
	private GameCanvas roster = null;//短信数据列表，用于保存付费项目的短信收发情况
	private Form form = null;//显示交互界面，用于显示信息，接受用户选择
	
    /**
     * commandAction compares commands by identity. okCommand, resendCommand and nextCommand all
     * lead to sendTask.
     */
    private Command yesCommand = new Command("是", Command.OK, 0);//发送   
	private Command okCommand = new Command("确定", Command.OK, 0);//确定      
	private Command backCommand = new Command("返回游戏", Command.BACK, 0);//返回      
	private Command resendCommand = new Command("重发", Command.OK, 0);//重发 
	private Command continueCommand = new Command("继续游戏", Command.OK, 0);//继续游戏     
	private Command nextCommand = new Command("继续", Command.OK, 0);//继续    
	
	private String titleText = "提示";//标题栏中文本      
	private BillableSms task = null;//短信对象
	
	/**
	 * loadProgress reads the roster, so the roster is assigned first.
	 */
	public SmsPayScreen(GameCanvas roster)//构造函数，初始化短信数据列表
	{ 
		this.roster = roster;
		loadProgress();
	} 
   
	public final void begin(MIDlet midlet, String text, int actrolId)//开始，显示信息，等待用户选择操作，从短信数据列表中取出一个action
	{ 
		this.midlet = midlet;
		super.tag = SmsPayScreen.payChannel;
		// actrolId indexes the roster, and the cast requires that entry to be a BillableSms. A
		// status of -1 matches neither 0 (success) nor 1 (failure) in onResult.
		this.task = (BillableSms)roster.getAnimation(actrolId);
		this.task.listener = this;
		this.task.tag = SmsPayScreen.payChannel;
		this.task.status = -1;
		showPrompt(text);
	} 
	
	private void showPrompt(String text)//显示提示信息，等待用户选择操作
	{
		form = new Form(titleText);      
		form.append(text);      
		form.append("\n");
		form.addCommand(yesCommand);      
		form.addCommand(backCommand);      
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);//显示信息
	}
	
	private void showConfirm()//显示确认信息，等待用户选择操作    
	{ 
		form = new Form(titleText);      
		form.append(task.getDescription());      
		form.addCommand(okCommand);      
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);  //显示信息  
	} 
	
	/**
	 * The sending form has no commands, so it stays until onResult shows the next screen.
	 */
	private void sendTask()//发送信息
	{
		form = new Form(titleText); 
		form.append("信息发送中，请稍候...");      
		Display.getDisplay(midlet).setCurrent(form);      
		SmsSender.send(task);//发送    
	} 
	
	private void showResend()//显示重发界面    
	{  
		// midlet is null until begin runs, so result screens are not shown before a purchase
		// starts.
		if(midlet == null){return;}
		form = new Form(titleText);
		form.append("短信发送失败，是否重新发送?");      
		form.addCommand(resendCommand); 
		form.addCommand(backCommand);     
		form.setCommandListener(this);      
		Display.getDisplay(midlet).setCurrent(form);//显示信息
	} 
   
	private void showIncomplete()//显示未完成信息界面     
	{
		if(midlet == null){return;}
		form = new Form(titleText);
		form.append("发送不完整，是否继续发送短信?");      
		form.addCommand(nextCommand);      
		form.addCommand(backCommand);      
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);//显示信息
	} 
	
	private void showSuccess()//发送成功，显示成功信息界面
	{
		if(midlet == null){return;}
		form = new Form(titleText);       
		form.append("信息发送成功，感谢您对正版游戏的支持，祝您游戏愉快！");       
		form.addCommand(continueCommand);       
		form.setCommandListener(this);       
		Display.getDisplay(midlet).setCurrent(form);//显示信息
	} 
	//命令监听
	public final void commandAction(Command command, Displayable screen)//命令监听
	{ 
		if(command == okCommand || command == resendCommand || command == nextCommand){ sendTask();}
		else if(command == backCommand){ super.listener.onResult(task);}
		else if(command == continueCommand){ super.listener.onResult(task);}
		else if(command == yesCommand) //当用户选择 是
		{
			// A task without a description goes straight to sending.
			if(task.getDescription() != null){ showConfirm();}
			else{sendTask();}
		}
	} 
	
	/**
	 * Example with getCount() of 3: the first two successes raise sentCount to 1 and 2 and send
	 * again. The third resets sentCount to 0, adds 1 to failCount and shows success. A failure
	 * after one or more sends offers to continue, a failure on the first send offers a resend, and
	 * any other status is ignored.
	 */
	public final void onResult(Notifier data)//当前状态
	{ 
		BillableSms sms = (BillableSms)data;      
		if(sms.status == 0){//0-成功
			sms.sentCount++;      
			if(sms.sentCount < sms.getCount()){ SmsSender.send(sms);}//继续发送下一条
			else
			{ 
				sms.sentCount = 0;
				sms.failCount++;
				showSuccess();
			} 
			// Saved after every success, so the constructor's loadProgress restores a partial
			// sentCount.
			saveProgress();
		}
		else if(sms.status == 1)//1-失败
		{
			if(sms.sentCount != 0){showIncomplete();}
			else{ showResend();}
		}
	}

	/**
	 * Writes two ints per roster entry in roster order, sentCount then failCount, as one record.
	 * Record 1 is overwritten if the store has records, and added otherwise, so loadProgress must
	 * read the same order.
	 */
	private void saveProgress()//保存记录
	{      
		RecordStore recordStore = null;      
		ByteArrayOutputStream bo = null;      
		DataOutputStream dos = null;
		try      
		{
			bo = new ByteArrayOutputStream();
			dos = new DataOutputStream(bo);
			for(int i = 0; i < roster.getAnimationCount(); i++)
			{          
				dos.writeInt(((BillableSms)roster.getAnimation(i)).sentCount);
				dos.writeInt(roster.getAnimation(i).failCount);
         } 
         byte[] recs = bo.toByteArray();
         recordStore = RecordStore.openRecordStore(roster.getRecordStoreName(), true);          
		 if(recordStore.getNumRecords() > 0){ recordStore.setRecord(1, recs, 0, recs.length);}//保存记录 
		 else{ recordStore.addRecord(recs, 0, recs.length);}//添加记录
      } 
      catch(Exception e){ e.printStackTrace();}  
      finally      
      { 
         try      
         { 
            if(recordStore != null){ recordStore.closeRecordStore();}
			if(dos != null){ dos.close();}
            if(bo != null){ bo.close();}
         }      
         catch(Exception e){}
      } 
   } 
   
   /**
    * Opens without creating, so when no store exists the exception is printed and every count
    * keeps its value. A record shorter than the roster throws from readInt partway, leaving later
    * entries unchanged.
    */
   private void loadProgress()//载入记录
   {      
	   RecordStore recordStore = null;      
	   ByteArrayInputStream bi = null;      
	   DataInputStream dis = null;
	   try      
       {
		   byte[] recs = null;
		   recordStore = RecordStore.openRecordStore(roster.getRecordStoreName(), false);
		   recs = recordStore.getRecord(1);      
		   bi = new ByteArrayInputStream(recs);      
		   dis = new DataInputStream(bi);
		   for(int i = 0; i < roster.getAnimationCount(); i++)
		   { 
			   ((BillableSms)roster.getAnimation(i)).sentCount = dis.readInt();          
			   roster.getAnimation(i).failCount = dis.readInt();
       } 
   } 
   catch(Exception e){	   e.printStackTrace();} 
   finally{ 
	   try      
	   { 
		   if(recordStore != null){ recordStore.closeRecordStore();}          
		   if(dis != null){ dis.close();}
		   if(bi != null){bi.close();}
		   }catch(Exception e){}
       }   
	}
	
	/**
	 * Sums totalAmount times failCount over the roster. For example, entries of 200 with failCount
	 * 2 and 100 with failCount 1 give 500.
	 */
	public final int computeTotal()//计算所有action消费的总额
	{
		int totalAmount = 0;
		int count = roster.getAnimationCount();
		for(int i = 0; i < count; i++)
		{
			BillableSms action = (BillableSms)roster.getAnimation(i);
			totalAmount = totalAmount + (action.totalAmount * action.failCount);
        }
        return totalAmount;
    }
   
}
