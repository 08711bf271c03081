/*
 * Compiles client-supplied report script code and sends back a response that says whether
 * compilation succeeded and, if not, where it failed. fetchMessage reads the component names,
 * script code, field list and flag held by the inherited message state. It compiles according to
 * the request type and always writes a FrameworkResponseScript to the output stream. The exception
 * is an unsupported type, which throws before anything is written.
 */
package oz.framework.cp.message;

import java.util.Hashtable;

import oz.framework.cp.io.OZDataOutputStream;
import oz.script.compiler.ScriptCompiler;

/**
 * Compiles the requested report scripts and returns the compile result
 */
public class FrameworkRequestScript extends oz.framework.cp.message.FrameworkRequestScriptCM {

/**
 *  Constructor
 *
 */
public FrameworkRequestScript() {} //end of constructor

/**
 *  compile the requested scripts and send the result to user end
 */
public void fetchMessage(OZDataOutputStream dos,oz.server.OZHttpServer hs,oz.server.servlet.OZHttpServletRequest req) throws oz.framework.cp.OZCPException
{
	
	try{
		cat.debug ("Reading Message is successfully completed");
		FrameworkResponseScript script= new FrameworkResponseScript();
		// Tracks the component currently being compiled, so the error handlers can report which
		// component failed.
		String compName="";
		cat.debug("Function Type ["+OZCPMessageAbstract.getTypeName(getType())+"]");
		script.setType(getType());
		translateEnv(script.getEnvironment());
		try {
			switch(getType()) {
				case 1201:
					Hashtable reportScriptsEntry = new Hashtable();
					// Type 1201 compiles every auxiliary component into one shared
					// reportScriptsEntry table before the main component, so the main one is
					// compiled after them. A component named exactly "Init Script" gets a
					// different flag.
					for (int i=0; i<compNames.length; i++) {
						compName = compNames[i];
						ScriptCompiler.compileComponent (scriptcodes[i], null, compNames[i],reportScriptsEntry,false,false,true,false,compNames[i].equals("Init Script"),false,parameterFlag );
					}
					compName = this.compName; 
					ScriptCompiler.compileComponent (scriptcode , dbFieldList, this.compName, reportScriptsEntry, true, false, true, false,this.compName.equals("Init Script"),false,parameterFlag);
					break;
				case 1202:
					compName = this.compName;
					// Type 1202 compiles only the main component, with no shared table.
					ScriptCompiler.compileComponent( scriptcode, dbFieldList, this.compName, null, false, true, false, true, false,true,parameterFlag );
					break;
				default:
					// This exception is not caught by the compile handlers or the IOException
					// handler, so no response is written for an unknown type.
					throw new oz.framework.cp.OZCPException(10903000, "Requested service is not supported in this version");	
			}
			script.setSuccess(true);
		}catch (oz.script.compiler.ScriptCompileException e){
			script.setSuccess(false);
			script.set_error_beginLine(e.errorInfo.beginLine);
			script.set_error_beginColumn(e.errorInfo.beginColumn);
			script.set_error_pos(e.errorInfo.errorPos);
			script.set_error_msg(e.getMessage());
			script.set_error_compname(compName);
		}catch (oz.script.compiler.ScriptParseException e){	
			script.setSuccess(false);
			script.set_error_beginLine(e.line);
			script.set_error_beginColumn(e.column);
			script.set_error_pos(e.pos);
			// The parse message is read from the exception class, not from the caught instance.
			script.set_error_msg(oz.script.compiler.ScriptParseException.message);
			script.set_error_compname(compName);
		}

		// Runs after either success or a caught compile or parse error, so the client receives the
		// error position and component name in the response.
		script.write(dos);
		
	}catch(java.io.IOException e){
		cat.error("Exception occured during fetching",e);
		throw new oz.framework.cp.OZCPException(10901000,e.getMessage());
	}
	
} //end of fetchMessage
	
} // end of class.
