package unnamed;

import java.io.UTFDataFormatException;
import java.util.StringTokenizer;

//Encapsulates a control bus message; parses it and reports parse errors
public class Message2 implements Cloneable {
	public String fromPath;
	public String fromAddress;
	public String fromScope;
	public String fromGroup;

	public String fromInstance;
	public String toPath;

	public String toAddress;
	public String toScope;
	public String toGroup;

	public String toInstance;
	public String messageId;
	public String body;

	public String rawText;

	//The body split at its first two spaces: command, first argument and the rest
	public String command;
	public String argument1;
	public String argument2;

	public Integer sequence=null;

	public long timestamp;

	public Message2(String incomingFullMessage) throws ParseException2 {
		this(incomingFullMessage, System.currentTimeMillis());
	}

	public Message2(byte[] data) throws ParseException2 {
		this(data, 0, data.length, System.currentTimeMillis(), null);
	}

	public Message2(byte[] data, long timestamp) throws ParseException2 {
		this(data, 0, data.length, timestamp, null);
	}

	public Message2(byte[] data, int offset, int length, long timestamp) throws ParseException2 {
		this(data, offset, length, timestamp, null);
	}

	public Message2(byte[] data, int offset, int length, long timestamp, Integer sequence) throws ParseException2 {
		//Decode the bytes as UTF-8, falling back to the platform charset
		try {
			rawText=Utf8.decodeUtf8Range(data, offset, length);
		} catch (UTFDataFormatException e) {
			rawText=new String(data, offset, length);
		}
		

		this.timestamp=timestamp;
		this.sequence=sequence;

		parse();
	}

	public Message2(String incomingFullMessage, long timestamp) throws ParseException2 {
		rawText=incomingFullMessage;
		this.timestamp=timestamp;

		parse();
	}

	//Builds a message from its parts without parsing the raw text
	public Message2(String body, String toAddr, String toScope, String toGroup, String toInstance,
			String fromAddr, String fromScope, String fromGroup, String fromInstance, String msgId) {

		timestamp=System.currentTimeMillis();

		fromPath=fromAddr+"/"+fromScope+"/"+fromGroup+"/"+fromInstance;
		toPath=toAddr+"/"+toScope+"/"+toGroup+"/"+toInstance;
		rawText=fromPath+" "+toPath+" "+msgId+" "+body;

		toAddress=toAddr;
		this.toScope=toScope;
		this.toGroup=toGroup;

		this.toInstance=toInstance;
		fromAddress=fromAddr;

		this.fromScope=fromScope;
		this.fromGroup=fromGroup;
		this.fromInstance=fromInstance;

		messageId=msgId;

		this.body=body;

		parseBody(this.body);
	}

	public Object clone() {
		Message2 theClone=null;

		try {
			theClone=(Message2)super.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("Cloning error: "+e);
		}

		return theClone;
	}

	//Rebuilds the whole instance, ensuring consistency among all its fields;
	//For example, there is no easy way to keep 'fromPath' up to date if you change fromAddress,
	//fromScope, etc.; with a 'rebuild()' method you can make all fields tidy again
	public void rebuild() {
		fromPath=fromAddress.trim()+"/"+fromScope.trim()+"/"+fromGroup.trim()+"/"+fromInstance.trim();
		toPath=toAddress.trim()+"/"+toScope.trim()+"/"+toGroup.trim()+"/"+toInstance.trim();

		command=(command!=null ? command.trim() : null);
		argument1=(argument1!=null ? argument1.trim() : null);
		argument2=(argument2!=null ? argument2.trim() : null);

		//Repackage the text of 'body'
		body="";

		if (command!=null) {
			body+=command;

			if (argument1!=null) {
				body+=' '+argument1;

				if (argument2!=null) {
					body+=' '+argument2;
				}
			}
		}

		//Repackage 'rawText'
		rawText=fromPath+' '+toPath+' '+messageId.trim()+' '+body.trim();
	}

	public void parse() throws ParseException2 {
		int firstSpace=rawText.indexOf(' ');
		if (firstSpace==-1) throw new ParseException2("Parse error");
		fromPath=rawText.substring(0, firstSpace);
		int secondSpace=rawText.indexOf(' ', firstSpace+1);
		if (secondSpace==-1) throw new ParseException2("Parse error");
		toPath=rawText.substring(firstSpace+1, secondSpace);
		int thirdSpace=rawText.indexOf(' ', secondSpace+1);
		if (thirdSpace==-1) throw new ParseException2("Parse error");
		messageId=rawText.substring(secondSpace+1, thirdSpace);
		body=rawText.substring(thirdSpace+1, rawText.length());

		//Split the body into command, argument1 and argument2

		parseBody(body);

		StringTokenizer pathTokens=new StringTokenizer(fromPath, "/");
		if (pathTokens.countTokens()!=4) throw new ParseException2("Parse error");

		fromAddress=pathTokens.nextToken();
		fromScope=pathTokens.nextToken();
		fromGroup=pathTokens.nextToken();
		fromInstance=pathTokens.nextToken();

		pathTokens=new StringTokenizer(toPath, "/");
		if (pathTokens.countTokens()!=4) throw new ParseException2("Parse error");

		toAddress=pathTokens.nextToken();
		toScope=pathTokens.nextToken();
		toGroup=pathTokens.nextToken();
		toInstance=pathTokens.nextToken();
	}

	public void parseBody(String newBody) {
		int firstSpace=newBody.indexOf(' ', 0);

		if (firstSpace == -1) {
			command=newBody;
			argument1=null;
			argument2=null;
		} else {
			command=newBody.substring(0, firstSpace);

			int secondSpace=newBody.indexOf(' ', firstSpace+1);

			if (secondSpace == -1) {
				//There is only one parameter
				argument1=newBody.substring(firstSpace+1, newBody.length());
				argument2=null;
			} else {
				argument1=newBody.substring(firstSpace+1, secondSpace);
				argument2=newBody.substring(secondSpace+1, newBody.length());
			}
		}
	}

	//Convenience method
	public byte[] toBytes() {
		return Utf8.encodeUtf8(rawText);
	}

	public int encodedLength() {
		return Utf8.utf8Length(rawText);
	}

	public String toString() {
		return "from="+fromPath+" to="+toPath+" msgId="+messageId+" msg="+body+"";
	}
}
