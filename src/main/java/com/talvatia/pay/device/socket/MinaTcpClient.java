/*
 * Keeps one Apache MINA TCP connection to a fixed host and port. reconnect lazily builds a
 * NioSocketConnector with this object as its handler, blocks until the attempt finishes and stores
 * the session. The IoHandlerAdapter callbacks log traffic, tune the socket on open and report
 * connects and disconnects to the OnSocketListener. close ends the session and discards the
 * connector, so the next reconnect builds a fresh one.
 */
package com.talvatia.pay.device.socket;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaTcpClient extends IoHandlerAdapter {
    private static final String TAG = "MinaTcpClient";
		private IoSession session;
		protected String host;
		protected int port;
		// 链接超时（毫秒）
		public int timeout = 30000;
		private IoConnector connector;
		private OnSocketListener onSocketListener;
		
		public MinaTcpClient(String host, int port)
		{
			this.host = host;
			this.port = port;
		}
		
		public void setTimeout(int timeout){
			this.timeout = timeout;
		}
		public void reconnect()
		{
			if (connector == null) {
				connector = new NioSocketConnector();
				connector.setHandler(this);
				connector.setConnectTimeoutMillis(timeout);// 链接超时
				// isSended is reset only when a new connector is built, not on every reconnect.
				isSended = false;
			}
				ConnectFuture connectFuture = connector.connect(new InetSocketAddress(host, port));
				try {
					// Blocks the calling thread, ignoring interrupts, until the attempt finishes.
					// If it failed, getSession throws; that is caught and logged, and the session
					// field keeps its old value.
					connectFuture.awaitUninterruptibly();
                    session = connectFuture.getSession();
                    // Enables session.read(), so callers holding the session can read replies
                    // synchronously as well as through messageReceived.
                    session.getConfig().setUseReadOperation(true);
					XLog.i(TAG + " " + host + " 连接成功");
				} catch (Exception e) {
					XLog.i(TAG + "    host  : " + host + "  port :  " + port + " 连接异常  " + e.getMessage());
				} finally {
					// On a failed attempt the connector is disposed and dropped, so the next
					// reconnect creates a new one.
					if (connectFuture.isDone())
                        if (!connectFuture.isConnected()) {
                            connector.dispose();
                            connector = null;
                        }
                }

		}
		
		public IoSession getSession()
		{
			return session;
		}
		
		public boolean isConnected()
		{
			return session != null && session.isConnected();
		}
		
		public void close(){
			// The connector is disposed only when a session exists, but both fields are cleared
			// either way.
			if(session != null){
				try {
					session.closeNow();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					connector.dispose();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			connector = null;
			session = null;
		}
		@Override
		public void sessionOpened(IoSession session) throws Exception {
			super.sessionOpened(session);

			XLog.i(TAG + " " + host + " 连接成功回调");
			SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
			cfg.setKeepAlive(true);
			// SO_LINGER 0 makes a close reset the connection at once and discard any unsent data.
			cfg.setSoLinger(0);
			if (onSocketListener != null) {
				onSocketListener.onConnectListener(true);
			}
		}
		@Override
		public void sessionClosed(IoSession session) throws Exception {
			super.sessionClosed(session);
			try {
				session.closeNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
			XLog.i(TAG + " " + host + " 已经断开连接" + " " + " isSended: " + isSended);
			if (onSocketListener != null) {
				onSocketListener.onConnectListener(false);
			}
		}
		
		@Override
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			super.messageReceived(session, message);
			XLog.i(TAG + " " + host + " read:" + message);
		}
		
		public boolean isConnectionAction(String host, int port)
		{
			return TextUtils.equals(this.host, host) && this.port == port;
		}
		private boolean isSended = false;
		public long usedTime = 0;

		@Override
		public void messageSent(IoSession session, Object message)
				throws Exception {
			super.messageSent(session, message);
			// Messages whose toString has length 1 are neither logged nor counted as sent.
			if(message != null && message.toString().length() != 1){
				XLog.i(TAG + " " + host + " send:" + message);
				isSended = true;
			}
		}
		
		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			super.exceptionCaught(session, cause);
			XLog.e(TAG + " " + host + " exceptionCaught: " + (cause == null ? "null" : cause.getMessage()), cause);
		}

		public void setOnSocketListener(OnSocketListener onSocketListener) {
			this.onSocketListener = onSocketListener;
		}
		public interface OnSocketListener{
			void onConnectListener(boolean onConnect);
			void onMessageSentListener(boolean isSended);
		}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
