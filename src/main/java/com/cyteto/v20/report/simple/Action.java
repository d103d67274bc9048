/*
 * Kinds of action that a DocumentProtocol line records; NOTIFY marks plain messages.
 */
package com.cyteto.v20.report.simple;

public enum Action
{
    INSERT, UPDATE, DELETE, SKIP, SETVALUE, NOTIFY;
}
