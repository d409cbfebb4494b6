package com.torromex.vksociallibrary.controller.interfaces;

/**
 * Интерфейс для презентаторов
 */
public interface LoadDataInterface {

    /**
     * Загружает данные для View
     */
    void loadData();
}
