package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class ControlBus implements EventHandler {
	public static final String APP_SCOPE="App";

	public static final String HOST_SCOPE="Host";
	public static final String HOST_COMMON_SCOPE="HostCommon";

	public static final String GLOBAL_SCOPE="Global";

	public static final String MULTICAST_ADDRESS="224.0.1.166";
	public static final int MULTICAST_PORT=7780;

	public static final byte DEFAULT_MODE=0;

	public QueueDispatcher sender;

	public Connection connection;

	//This is the client which will receive messages. It can be set after creating the CB
	public EventHandler listener;

	public Object listenerData;

	public String groupName;
	public String hostAddress;

	public String hostName;

	public String instanceId;

	//Port number as a String, used as this bus's instance in addresses
	public String portText;

	public EventRegistry callbackHandler;
	public String description;

	public int messageCounter=0;
	public RtpSession group = null;
	public Hashtable pendingMessages;

	public boolean useGroup;

	public GroupMonitor monitor;

	public CommandRegistry variableRegistry;

	//Should sent messages be kept in the 'pendingMessages' hashtable (as 'Message2' instances)
	public boolean recordResponses=false;

	public static boolean enabled=true;
	public static ControlBus instance=null;

	private static Scheduler schedulerFactory=new Scheduler(false);

	public static void setEnabled(boolean newState) {
		enabled=newState;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	//Creates a control bus running in HostCommon only mode
	public ControlBus() {
		this(null, null, "CB-HostCommonOnly", 0, "This is a CB running in HostCommon Only mode.",
		     true, 0, 0, "CB-HostCommon", MULTICAST_ADDRESS, MULTICAST_PORT);
	}

	public ControlBus(EventHandler client, Object clientData, String cbGroupName,
		int cbRtpPort, String description) {

		this(client, clientData, cbGroupName, cbRtpPort, description, false, 0, 0,
		     "CB", MULTICAST_ADDRESS, MULTICAST_PORT);
	}

	public ControlBus(EventHandler client, Object clientData, String cbGroupName,
			  int cbRtpPort, String description, boolean useMulticast, int rtcpPort, int ttl,
			  String controlInfo, String multicastAddress, int multicastPort) {

		this(client, clientData, cbGroupName, cbRtpPort, description, useMulticast, rtcpPort, ttl,
		     controlInfo, multicastAddress, multicastPort, false);
	}

	public ControlBus(EventHandler client, Object clientData, String cbGroupName,
			  int cbRtpPort, String description, boolean useMulticast, int rtcpPort, int ttl,
			  String controlInfo, String multicastAddress, int multicastPort,
			  boolean suppressLocallyLooped) {

		this.listener=client;
		this.listenerData=clientData;
		groupName=cbGroupName;
		portText=String.valueOf(cbRtpPort);
		this.description=description;
		useGroup=useMulticast;
		hostName="localhost";
		hostAddress=HostInfo.getLocalHostAddress();
		monitor=GroupMonitor.getInstance();

		if (useGroup) {
			NetControl netControl=NetControl.getInstance();

			MessageQueue cbIn=new MessageQueue();
			MessageQueue cbOut=new MessageQueue();

			try {
				group=netControl.createSession(cbIn, cbOut, multicastAddress, multicastPort,
							       multicastPort, (byte)ttl, 1, 93,
							       Constants2.SESSION_PROFILE, true, false,
							       !suppressLocallyLooped, null, null);
				group.logger.setSdes(6, controlInfo);
				group.setActive(false);
				monitor.addSession(group);
			} catch (Exception e) {
				System.err.println("CB: Group instantiation failed!");
				e.printStackTrace();
			}
		}

		instanceId=NetControl.ssrc+"";

		sender=schedulerFactory.createDispatcher();

		connection=new Connection(this, null, sender);

		pendingMessages=new Hashtable();
	}

	public void setCommands(CommandRegistry variableRegistry) {
		this.variableRegistry=variableRegistry;
	}

	//Adds the variables of the given registry to the ones this bus already answers for
	public void addCommands(CommandRegistry registry) {
		if (variableRegistry == null) {
			variableRegistry=registry;
			return;
		}
		Enumeration variables=registry.variables();
		while (variables.hasMoreElements()) {
			variableRegistry.add((CommandBuilder)variables.nextElement());
		}
	}

	public void shutdown() {
		flushSender();
		setRecordResponses(false);
		connection.close();

		if (useGroup) {
			if (group != null) {
				group.close();
			}

			NetControl.shutdown();
			schedulerFactory.stop();
			schedulerFactory.setEnabled(false);

			if (monitor!=null) {
				monitor.stop();
			}
		}
	}

	public void flushSender() {
		sender.start();
	}

	public Message2 getMessageById(String messageId) {
		int id=-1;
		try {
			id=new Integer(messageId).intValue();
		} catch (Exception e) {
			return null;
		}

		return getMessage(id);
	}

	public Message2 getMessage(int messageId) {
		return (Message2)pendingMessages.get(new Integer(messageId));
	}

	public void setRecordResponses(boolean value) {
		recordResponses=value;
	}

	public boolean isRecordResponses() {
		return recordResponses;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getPort() {
		return portText;
	}

	//Send a message with all address components explicitly specified
	public synchronized String sendMessage(String commandAndArgs, String toAddr, String toScope, String toGroup,
				  String toInstance) {
		Message2 message=null;

		try {
			message=new Message2(commandAndArgs,
					    toAddr, toScope, toGroup, toInstance,
					    hostAddress, instanceId, groupName, portText,
					    (new Integer(messageCounter)).toString());

		} catch (Exception e) {
			System.err.println("Error parsing outgoing message!");
			e.printStackTrace(System.err);
			return null;
		}

		if (recordResponses) {
			pendingMessages.put(new Integer(messageCounter), message);
		}

		sender.put(message);
		messageCounter++;

		//We just need to return the message ID
		return (new Integer(messageCounter-1)).toString();
	}

	//Send a message with all address component specified inside the target address in the form
	//'host/scope/group/instance'
	public synchronized String sendRaw(String commandAndArgs, String targetAddress) {
		Message2 message=null;

		String msgText="";
		msgText=hostAddress+"/"+instanceId+"/"+groupName+"/"+portText+" "+
				  targetAddress+" "+(new Integer(messageCounter)).toString()+" "+commandAndArgs;

		try {
			message=new Message2(msgText);
		} catch (Exception e) {
			System.err.println("Error parsing outgoing message!");
			e.printStackTrace(System.err);
			return null;
		}

		if (recordResponses) {
			pendingMessages.put(new Integer(messageCounter), message);
		}

		sender.put(message);
		messageCounter++;

		//We just need to return the message ID
		return (new Integer(messageCounter-1)).toString();
	}

	//Can be used to send raw (but complete) messages (created by the caller)
	public void sendRawToSender(String rawText) {
		sender.put(rawText);
	}

	//Can be used to send an already assembled Message2 object
	public void send(Message2 message) {
		sender.put(message);
	}

	//Sends to the given group of every participant (Global scope)
	public String send(String commandAndArgs, String targetGroup) {
		return sendToGlobalWithTarget(commandAndArgs, targetGroup);
	}

	public String sendToApp(String commandAndArgs) {
		return sendMessage(commandAndArgs, hostAddress, APP_SCOPE, "*", "*");
	}

	public String sendToHost(String commandAndArgs) {
		return sendMessage(commandAndArgs, hostAddress, HOST_SCOPE, "*", "*");
	}

	public String sendToGlobal(String commandAndArgs) {
		return sendMessage(commandAndArgs, "*", GLOBAL_SCOPE, "*", "*");
	}

	public String sendToAppWithTarget(String commandAndArgs, String targetInstance) {
		return sendMessage(commandAndArgs, hostAddress, APP_SCOPE, targetInstance, "*");
	}

	//Returns a wildcard pattern that matches all instances of this group in the App scope
	public String appWildcardPattern() {
		return hostAddress+"/"+APP_SCOPE+"/"+groupName+"/"+"*";
	}

	//Returns a wildcard pattern that matches all instances of this group in the Global scope
	public String globalWildcardPattern() {
		return hostAddress+"/"+GLOBAL_SCOPE+"/"+groupName+"/"+"*";
	}

	public String sendToHostWithTarget(String commandAndArgs, String targetInstance) {
		return sendMessage(commandAndArgs, hostAddress, HOST_SCOPE, targetInstance, "*");
	}

	public String sendToGlobalWithTarget(String commandAndArgs, String targetInstance) {
		return sendMessage(commandAndArgs, "*", GLOBAL_SCOPE, targetInstance, "*");
	}

	public void setCallbackHandler(EventRegistry handler) {
		callbackHandler=handler;
	}

	public EventRegistry getCallbackHandler() {
		return callbackHandler;
	}

	//Returns 0 if there is no match, 1 if both target group and instance are wildcards,
	//2 if the group matches and the instance is a wildcard, 3 if group and instance both match
	public int matchLevel(Message2 message) {
		boolean sameHost=false;
		boolean sameScope=false;
		boolean sameGroup=false;
		int matchLevel=0;

		if (message.toAddress.equals("*") || message.toAddress.equalsIgnoreCase(hostAddress) ||
			message.toAddress.equalsIgnoreCase(hostName)) {

			sameHost=true;
		}

		if (sameHost && (message.toScope.equals("*") || message.toScope.equalsIgnoreCase(instanceId) ||
		    message.toScope.equalsIgnoreCase(APP_SCOPE) ||
		    message.toScope.equalsIgnoreCase(HOST_SCOPE) ||
		    message.toScope.equalsIgnoreCase(HOST_COMMON_SCOPE) ||
		    message.toScope.equalsIgnoreCase(GLOBAL_SCOPE))) {

			sameScope=true;
		}

		//If both target group and instance are '*' there is no need to check the group
		if (sameHost && sameScope && message.toInstance.equals("*") && message.toGroup.equals("*")) {
			matchLevel=1;
		} else {
			if (sameHost && sameScope && message.toGroup.equalsIgnoreCase(groupName)) {
				sameGroup=true;
			}

			if (sameHost && sameScope && sameGroup) {
				if (message.toInstance.equals("*")) {
					matchLevel=2;
				} else if (message.toInstance.equalsIgnoreCase(portText)) {
					matchLevel=3;
				}
			}
		}

		return matchLevel;
	}

	//Sends an OK reply to the sender of the received message; replies asynchronously unless the
	//received message matched at the instance level
	public void sendOkReply(Message2 receivedMessage, String body) {
		String msg="OK "+receivedMessage.messageId+" "+body;
		String targetAddress=receivedMessage.fromAddress+"/"+receivedMessage.fromScope+
				    "/"+receivedMessage.fromGroup+"/"+receivedMessage.fromInstance;

		if (matchLevel(receivedMessage)<3) {
			new AsyncMessageSender(this, targetAddress, msg);
		} else {
			sendRaw(msg, targetAddress);
		}
	}

	public void sendEmptyOkReply(Message2 receivedMessage) {
		sendOkReply(receivedMessage, "");
	}

	//Analogous to 'sendOkReply', used to confirm cancellation
	public void sendCancelReply(Message2 receivedMessage, String body) {
		String msg="CANCEL "+receivedMessage.messageId+" "+body;

		String targetAddress=receivedMessage.fromAddress+"/"+receivedMessage.fromScope+
				    "/"+receivedMessage.fromGroup+"/"+receivedMessage.fromInstance;

		if (matchLevel(receivedMessage)<3) {
			new AsyncMessageSender(this, targetAddress, msg);
		} else {
			sendRaw(msg, targetAddress);
		}
	}

	public void sendEmptyCancelReply(Message2 receivedMessage) {
		sendCancelReply(receivedMessage, "");
	}

	//Sends an INFO-REPLY
	public void sendInfoReply(Message2 receivedMessage, String body) {
		String infoReply="", targetAddress="";
		targetAddress=receivedMessage.fromAddress+"/"+receivedMessage.fromScope+
			      "/"+receivedMessage.fromGroup+"/"+receivedMessage.fromInstance;

		infoReply="info-reply "+receivedMessage.messageId+" "+body;

		if (matchLevel(receivedMessage)<3) {
			new AsyncMessageSender(this, targetAddress, infoReply);
		} else {
			sendRaw(infoReply, targetAddress);
		}
	}

	//Sends an ERROR message to the sender of the received message
	public void sendErrorReply(String errorBody, Message2 receivedMessage) {

		String targetAddress=receivedMessage.fromAddress+"/"+receivedMessage.fromScope+
				    "/"+receivedMessage.fromGroup+"/"+receivedMessage.fromInstance;

		String errorMsg="ERROR "+errorBody+" "+receivedMessage.messageId;

		if (matchLevel(receivedMessage)<3) {
			new AsyncMessageSender(this, targetAddress, errorMsg);
		} else {
			sendRaw(errorMsg, targetAddress);
		}
	}

	public Object handleEvent(Object message, Object context) {

		Message2 cloned=null;

		if (message instanceof Message2) {
			//Work on a copy so that the caller's message is not changed
			cloned=(Message2)((Message2)message).clone();
		} else {
			try {
				cloned=new Message2((String)message);
			} catch (Exception e) {
				return null;
			}
		}

		try {

		int scope=matchLevel(cloned);
		if (scope>0) {
			//Internal handling of alive messages
			//We just answer that we are alive
			if (cloned.command.equalsIgnoreCase("alive")) {
				sendOkReply(cloned, "alive");

				return null;
			}

			//Internal handling of a show_dialog internal message
			if (cloned.command.equalsIgnoreCase("internal_show_dialog")) {
				try {
					int dialogType=(new Integer(cloned.argument1)).intValue();
					String title=NetUtil3.decodeLengthPrefixed(cloned.argument2);
					String msg=NetUtil3.decodeLengthPrefixed(NetUtil3.decodeLengthPrefixedRest(cloned.argument2));
					System.err.println("Received internal_show_dialog, title=\""+title+"\" msg=\""+msg+
							   "\" type="+dialogType);
					JOptionPane.showMessageDialog(null, msg, title, dialogType);
				} catch (Exception e) {
					System.err.println("Received invalid internal_show_dialog message: "+cloned.body);
				}
			}

			//Internal processing of INFO-REQUESTs
			if (cloned.command.equalsIgnoreCase("info-request")) {
			   if (cloned.argument1.equalsIgnoreCase("variables")) {

				//First check if we are asking information about a specific variable
				if (cloned.argument2 == null || NetUtil3.decodeLengthPrefixed(cloned.argument2).equalsIgnoreCase("all")) {

					//Send the information of all (available) variables
					StringBuffer completeInfo=new StringBuffer();

					if (variableRegistry != null) {
						Enumeration variables=variableRegistry.variables();

						while (variables.hasMoreElements()) {
							CommandBuilder variable=(CommandBuilder)variables.nextElement();

							completeInfo.append(NetUtil3.encodeLengthPrefixed(variable.getInfo()));
						}
					}

					sendInfoReply(cloned, NetUtil3.encodeLengthPrefixed(completeInfo.toString()));

					return null;
				} else {
					//Send the information of only the specified variable

					if (variableRegistry != null) {
						CommandBuilder variable=variableRegistry.getVariable(NetUtil3.decodeLengthPrefixed(cloned.argument2));

						if (variable != null) {
							sendInfoReply(cloned, variable.getInfo());
						} else if (matchLevel(cloned)==3) {
							//Do not send error replies to wildcard targets
							sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
						}

						return null;
					}

					sendInfoReply(cloned, "");

					return null;
				}
			   } else if (cloned.argument1.equalsIgnoreCase("describe")) {

				if (cloned.argument2 == null) {

					//Send my host instance description
					sendInfoReply(cloned, NetUtil3.encodeLengthPrefixed(description));

					return null;
				} else {
					//Send the description of a given variable
					if (variableRegistry != null) {
						CommandBuilder variable=variableRegistry.getVariable(NetUtil3.decodeLengthPrefixed(cloned.argument2));

						if (variable != null) {
							sendInfoReply(cloned, NetUtil3.encodeLengthPrefixed(variable.getDescription()));
							return null;
						} else {
							//Do not send error replies to wildcard targets
							if (matchLevel(cloned)==3) {
								sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
							}
						}
					} else {
						//Do not send error replies to wildcard targets
						if (matchLevel(cloned)==3) {
							sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
						}
					}
				}
			   } else if (cloned.argument1.equalsIgnoreCase("values")) {

				if (variableRegistry != null) {
					CommandBuilder variable=variableRegistry.getVariable(NetUtil3.decodeLengthPrefixed(cloned.argument2));

					if (variable != null) {
						//Send the allowed values of a given variable
						sendInfoReply(cloned, NetUtil3.encodeLengthPrefixed(variable.getValues()));
						return null;
					} else {
						//Do not send error replies to wildcard targets
						if (matchLevel(cloned)==3) {
							sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
						}
					}
				} else {
					//Do not send error replies to wildcard targets
					if (matchLevel(cloned)==3) {
						sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
					}
				}
			    } else if (cloned.argument1.equalsIgnoreCase("numargs")) {

				if (variableRegistry != null) {
					CommandBuilder variable=variableRegistry.getVariable(NetUtil3.decodeLengthPrefixed(cloned.argument2));

					if (variable != null) {
						//Send the number of arguments of a given variable
						sendInfoReply(cloned, NetUtil3.encodeLengthPrefixed((new Integer(variable.getArgumentCount())).toString()));
						return null;
					} else {
						//Do not send error replies to wildcard targets
						if (matchLevel(cloned)==3) {
							sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
						}
					}
				} else {
					//Do not send error replies to wildcard targets
					if (matchLevel(cloned)==3) {
						sendErrorReply(NetUtil3.encodeLengthPrefixed("Variable not found"), cloned);
					}
				}
			    }

			} else {
			   if (cloned.command.equalsIgnoreCase("get-request")) {

				if (variableRegistry != null) {
					CommandBuilder variable=variableRegistry.getVariable(NetUtil3.decodeLengthPrefixed(cloned.argument1));

					if (variable != null && variable.getReadHandler() != null) {
						try {
							String info=variable.get(cloned);
							if (info != null) {
								sendInfoReply(cloned, NetUtil3.encodeLengthPrefixed(info));
							}
							return null;
						} catch (Exception e) {
							System.err.println("CB: Something went wrong in get-request");
							e.printStackTrace();
							return null;
						}
					}
				}

				return null;
			   }

			   if (cloned.command.equalsIgnoreCase("set-request") && cloned.argument1 != null) {

				if (variableRegistry != null) {
					CommandBuilder variable=variableRegistry.getVariable(NetUtil3.decodeLengthPrefixed(cloned.argument1));

					if (variable != null && variable.getWriteHandler() != null) {
						//The arguments are encoded as '<length>H<text>' one after another
						String[] processedArguments=new String[variable.getArgumentCount()];
						String arg=cloned.argument2;
						int commaIndex, size;

						for (int thisArgument=0; thisArgument<variable.getArgumentCount();
							thisArgument++) {

							commaIndex=arg.indexOf("H");
							size=(new Integer(arg.substring(0, commaIndex))).intValue();
							processedArguments[thisArgument]=arg.substring(commaIndex+1,
									commaIndex+size+1);

							arg=arg.substring(commaIndex+size+1);
						}

						try {
							variable.set(cloned, processedArguments);
						} catch (Exception e) {
							System.err.println("CB: Something went wrong in set-request");
							e.printStackTrace();
						}
					}
				}

				//A set-request is not passed on to the listener
				return null;
			   }
			}
		}

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(cloned);
			return null;
		}

		if (listener == null) {
			return null;
		}

		try {
			if (callbackHandler != null) {
				callbackHandler.dispatch(cloned, listener, matchLevel(cloned));
			} else {
				listener.handleEvent(cloned, listenerData);
			}
		} catch (Exception e) {
			System.err.println("CB: Something went wrong in client callback");
			e.printStackTrace();
		}

		return null;
	}

	public RtpSession getGroup() {
		return group;
	}

	public void setListener(EventHandler newListener, Object newListenerData) {
 		listener=newListener;
		listenerData=newListenerData;
	}
}
