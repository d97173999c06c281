package com.brilavel.smartknorns.base;

/**
 * 与 SuperBaseActivity 相同的基类 (公共头部, 广播, Xmpp 事件).
 */
public abstract class RootActivity extends SuperBaseActivity {
}
