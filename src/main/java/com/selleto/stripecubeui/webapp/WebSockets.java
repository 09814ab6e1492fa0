/*
 * Spring text WebSocket handler that keeps track of sessions and routes JSON messages to browsers
 * by id. Each session that sends a text message is stored by session id. A message with action
 * "register" also maps that session to its browserId and echoes the request back, stamped with the
 * current time in "t". sendMessage reaches only sessions registered under the given browser id,
 * while broadcastMessage reaches every stored session. Both send methods remove from both maps any
 * session that is closed or whose send throws.
 */
package com.selleto.stripecubeui.webapp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class WebSockets extends TextWebSocketHandler {

  /**
   * Session id to session; a session enters only after it sends its first text message.
   */
  private Map<String, WebSocketSession> sessions = new ConcurrentHashMap<String, WebSocketSession>();
  /**
   * Session id to the browser id it registered with; several sessions may share one browser id.
   */
  private Map<String, String> browsers = new ConcurrentHashMap<String, String>();

  @Override
  protected void handleTextMessage(WebSocketSession theSession, TextMessage textMessage) throws Exception {
    // Sessions that never send a message are never stored, so neither send method can reach them.
    if (!sessions.containsKey(theSession.getId())) {
      sessions.put(theSession.getId(), theSession);
    }
    try {
      JSONObject request = new JSONObject(textMessage.getPayload());
      if (request.has("action")) {
        if ("register".equals(request.getString("action"))) {
          // Example: {"action":"register","browserId":7} maps this session to "7" and echoes the
          // request with "t" added to all sessions registered as "7". Bad JSON or a missing
          // browserId throws; this is swallowed, and the session stays stored but unregistered.
          browsers.put(theSession.getId(), Integer.toString(request.getInt("browserId")));
          request.put("t", System.currentTimeMillis());
          sendMessage(request, Integer.toString(request.getInt("browserId")));
          System.out.println(browsers);
        }
      }
    } catch (Exception ex) {
    }
    super.handleTextMessage(theSession, textMessage);
  }

  public void sendMessage(JSONObject object, String browserId) {
    sendMessage(new TextMessage(object.toString()), browserId);
  }

  /**
   * A null browserId or an unregistered session gets nothing; every open session mapped to the
   * matching id receives the message.
   */
  public void sendMessage(TextMessage textMessage, String browserId) {
    List<WebSocketSession> expiredSessions = new ArrayList<WebSocketSession>();
    for (WebSocketSession aSession : sessions.values()) {
      try {
        if (!aSession.isOpen())
          expiredSessions.add(aSession);
        else {
          String sessionBrowserId = browsers.get(aSession.getId());
          if (browserId != null && sessionBrowserId != null)
            if (browserId.equals(sessionBrowserId))
              aSession.sendMessage(textMessage);
        }
      } catch (Exception e) {
        expiredSessions.add(aSession);
      }
    }
    // Removal happens after the loop, so both maps stay consistent for sessions dropped during the
    // send.
    for (WebSocketSession aSession : expiredSessions) {
      sessions.remove(aSession.getId());
      browsers.remove(aSession.getId());
    }
  }

  public void broadcastMessage(JSONObject object) {
    broadcastMessage(new TextMessage(object.toString()));
  }

  /**
   * Unlike sendMessage, this also reaches sessions that never registered a browser id.
   */
  public void broadcastMessage(TextMessage textMessage) {
    List<WebSocketSession> expiredSessions = new ArrayList<WebSocketSession>();
    for (WebSocketSession aSession : sessions.values()) {
      try {
        if (!aSession.isOpen())
          expiredSessions.add(aSession);
        else
          aSession.sendMessage(textMessage);
      } catch (Exception e) {
        expiredSessions.add(aSession);
      }
    }
    for (WebSocketSession aSession : expiredSessions) {
      sessions.remove(aSession.getId());
      browsers.remove(aSession.getId());
    }
  }

}
